/*
 * Built by ApiManager in two ways. A status of 400 or more carries the body's "error" text, or
 * "HTTP <status>" when there is none. An exception carries status 0 and the exception's message.
 */
package com.telmezo.lib.api;

/**
 * An API failure: the HTTP status (0 when the server could not be reached) and its message.
 */
public class ApiError {
	private final int _statusCode;
	private final String _message;

	public ApiError(int statusCode, String message) {
		_statusCode = statusCode;
		_message = message;
	}

	public int getStatusCode() { return _statusCode; }

	public String getMessage() { return _message; }

	/**
	 * 401 is HTTP Unauthorized, as for a missing or rejected token.
	 */
	public boolean isUnauthorized() { return _statusCode == 401; }
}
