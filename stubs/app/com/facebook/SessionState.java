// Stands in for the Facebook SDK's com.facebook.SessionState: the states LoginFacebookFragment looks at.
package com.facebook;

/**
 * CREATED_TOKEN_LOADED, a state of the SDK's enum, is missing here.
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
