/*
 * Implements every callback method as a no-op, so a subclass overrides only the outcomes it
 * handles.
 */
package com.telmezo.lib.async;

/**
 * Empty callback: subclasses override only what they need.
 */
public class AsyncCallbackBase<T, E> implements AsyncCallback<T, E> {
	@Override
	public void onSuccess(T result) {}

	@Override
	public void onFailure(E error) {}

	@Override
	public void onDone() {}
}
