/*
 * Immutable event posted by UserManager when a sign-in fails, carrying the LoginChannel used and
 * the error message the API returned.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.user.UserManager.LoginChannel;

public class UserSignInFailureEvent {
	private final LoginChannel _channel;
	private final String _message;

	public UserSignInFailureEvent(LoginChannel channel, String message) {
		_channel = channel;
		_message = message;
	}

	public LoginChannel getChannel() { return _channel; }

	public String getMessage() { return _message; }
}
