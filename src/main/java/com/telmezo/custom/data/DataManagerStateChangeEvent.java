/*
 * Immutable carrier of one DataManager.State, which LaunchActivity receives in onEventMainThread
 * to follow the data load.
 */
package com.telmezo.custom.data;

public class DataManagerStateChangeEvent {
	private final DataManager.State _state;

	public DataManagerStateChangeEvent(DataManager.State state) {
		_state = state;
	}

	public DataManager.State getState() { return _state; }
}
