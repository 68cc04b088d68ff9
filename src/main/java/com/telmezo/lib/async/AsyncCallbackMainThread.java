/*
 * Wraps another callback and forwards each of its three calls on the main thread. A call is run
 * inline when the caller is already on that thread, and posted otherwise.
 */
package com.telmezo.lib.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers the wrapped callback's calls on the main looper (at once when already on it).
 */
public class AsyncCallbackMainThread<T, E> implements AsyncCallback<T, E> {
	private final AsyncCallback<T, E> _callback;
	private final Handler _handler;

	public AsyncCallbackMainThread(AsyncCallback<T, E> callback) {
		_callback = callback;
		// The handler is bound to the main looper itself, so a wrapper may be constructed on any
		// thread.
		_handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onSuccess(final T result) {
		_run(new Runnable() {
			@Override
			public void run() { _callback.onSuccess(result); }
		});
	}

	@Override
	public void onFailure(final E error) {
		_run(new Runnable() {
			@Override
			public void run() { _callback.onFailure(error); }
		});
	}

	@Override
	public void onDone() {
		_run(new Runnable() {
			@Override
			public void run() { _callback.onDone(); }
		});
	}

	private void _run(Runnable runnable) {
		// Main-thread callers get the call synchronously. Posted calls run in posting order, so
		// onSuccess followed by onDone from one worker thread arrive in that order.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		}
		else _handler.post(runnable);
	}
}
