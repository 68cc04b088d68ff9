/*
 * Immutable event posted by UserManager once a sign-in completes and the user is stored, carrying
 * that User and the LoginChannel it came through.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.user.UserManager.LoginChannel;

public class UserSignInSuccessEvent {
	private final User _user;
	private final LoginChannel _channel;

	public UserSignInSuccessEvent(User user, LoginChannel channel) {
		_user = user;
		_channel = channel;
	}

	public User getUser() { return _user; }

	public LoginChannel getChannel() { return _channel; }
}
