/*
 * Reports a stage of deleting a chat message: SENDING before the request, then SUCCESS or FAILURE,
 * each carrying the same message object.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.EpisodeMessage;

public class EpisodeMessageDeleteStateChangeEvent {
	/**
	 * SENDING here means the delete request is in progress. It pairs with the DELETING message
	 * status.
	 */
	public static enum State {
		SENDING,
		SUCCESS,
		FAILURE
	}

	private final State _state;
	private final EpisodeMessage _message;

	public EpisodeMessageDeleteStateChangeEvent(State state, EpisodeMessage message) {
		_state = state;
		_message = message;
	}

	public State getState() { return _state; }

	public EpisodeMessage getMessage() { return _message; }
}
