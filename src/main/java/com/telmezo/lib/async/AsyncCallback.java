/*
 * Receives an asynchronous outcome: a success value or an error, plus onDone for completion.
 */
package com.telmezo.lib.async;

public interface AsyncCallback<T, E> {
	void onSuccess(T result);
	void onFailure(E error);
	void onDone();
}
