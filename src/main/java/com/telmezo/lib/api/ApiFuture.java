/*
 * Holds the outcome of one request and passes it to its callbacks. ApiManager calls _complete from
 * a worker thread, but that only posts to the main looper, so every field changes there. notify
 * and abort are therefore meant for the main thread too. Each callback gets onSuccess or
 * onFailure, then onDone, once.
 */
package com.telmezo.lib.api;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncFutureGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an API call. It completes on the main looper, so an abort there is never followed by
 * a callback; a callback added after completion is called at once.
 */
public class ApiFuture<T> {
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Callbacks waiting for the result. The list is emptied once they are called, or on abort.
	 */
	private final List<AsyncCallback<T, ApiError>> _callbacks = new ArrayList<AsyncCallback<T, ApiError>>();
	private boolean _done;
	private boolean _aborted;
	private T _result;
	private ApiError _error;

	public ApiFuture<T> notify(AsyncCallback<T, ApiError> callback) {
		if(_done) {
			_call(callback);
		}
		else if(!_aborted) {
			_callbacks.add(callback);
		}
		return this;
	}

	/**
	 * Adds this future to the group so the group can abort it. It returns this so calls can chain,
	 * as in ShowFragment.
	 */
	public ApiFuture<T> notify(AsyncFutureGroup group) {
		group.add(this);
		return this;
	}

	public void abort() {
		// A pending completion then sees _aborted and does nothing. Once done, a later notify
		// still calls back, because _done is checked first.
		_aborted = true;
		_callbacks.clear();
	}

	/**
	 * Package-private, so only ApiManager completes futures. It passes either a result or an
	 * error, never both.
	 */
	void _complete(final T result, final ApiError error) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if(_aborted) return;

				_result = result;
				_error = error;
				_done = true;

				// A callback may abort this future, which clears the list
				List<AsyncCallback<T, ApiError>> callbacks = new ArrayList<AsyncCallback<T, ApiError>>(_callbacks);
				_callbacks.clear();
				for(AsyncCallback<T, ApiError> callback : callbacks) {
					// Checked on each pass, so a callback that aborts the future stops the ones
					// after it.
					if(_aborted) return;
					_call(callback);
				}
			}
		});
	}

	private void _call(AsyncCallback<T, ApiError> callback) {
		// Success is decided by a null error alone, so a null result with no error counts as
		// success.
		if(_error == null) {
			callback.onSuccess(_result);
		}
		else callback.onFailure(_error);

		callback.onDone();
	}
}
