// Stands in for the Facebook SDK's com.facebook.Response: only the error of a request (null on success).
package com.facebook;

public class Response {
	private final Exception _error;

	Response(Exception error) {
		_error = error;
	}

	public Exception getError() {
		return _error;
	}
}
