/*
 * Immutable event carrying one UserApplication, fixed at construction and returned unchanged by
 * its getter.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.UserApplication;

public class UserApplicationUpdateSuccessEvent {
	private final UserApplication _app;

	public UserApplicationUpdateSuccessEvent(UserApplication app) {
		_app = app;
	}

	public UserApplication getApp() { return _app; }
}
