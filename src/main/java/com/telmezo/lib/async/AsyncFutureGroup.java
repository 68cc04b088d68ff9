/*
 * Collects futures so that a single abort() cancels all of them. The list is then cleared, so the
 * group can collect a new set.
 */
package com.telmezo.lib.async;

import com.telmezo.lib.api.ApiFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Futures added with ApiFuture.notify(group) are aborted together.
 */
public class AsyncFutureGroup {
	private final List<ApiFuture<?>> _futures = new ArrayList<ApiFuture<?>>();

	public void add(ApiFuture<?> future) {
		_futures.add(future);
	}

	public void abort() {
		for(ApiFuture<?> future : _futures) {
			future.abort();
		}
		_futures.clear();
	}
}
