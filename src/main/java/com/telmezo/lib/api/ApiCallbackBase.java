/*
 * AsyncCallbackBase with the failure type fixed to ApiError, used for callbacks on API futures.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.async.AsyncCallbackBase;

public class ApiCallbackBase<T> extends AsyncCallbackBase<T, ApiError> {
}
