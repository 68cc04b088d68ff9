/*
 * Immutable event that carries one Show, set once in the constructor and returned unchanged by its
 * getter.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Show;

public class ShowUpdateSuccessEvent {
	private final Show _show;

	public ShowUpdateSuccessEvent(Show show) {
		_show = show;
	}

	public Show getShow() { return _show; }
}
