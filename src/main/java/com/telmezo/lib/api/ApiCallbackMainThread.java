/*
 * AsyncCallbackMainThread with the failure type fixed to ApiError; it wraps the API callback
 * passed to its constructor.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncCallbackMainThread;

public class ApiCallbackMainThread<T> extends AsyncCallbackMainThread<T, ApiError> {
	public ApiCallbackMainThread(AsyncCallback<T, ApiError> callback) {
		super(callback);
	}
}
