/*
 * Reports a stage of sending a chat message. It carries the message object, which EpisodeManager
 * updates in place, and an API error for FAILURE events.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.EpisodeMessage;

public class EpisodeMessageSendStateChangeEvent {
	/**
	 * SENDING is posted before every attempt, retries included, and is followed by exactly one
	 * SUCCESS or FAILURE.
	 */
	public static enum State {
		SENDING,
		SUCCESS,
		FAILURE
	}

	private final State _state;
	private final EpisodeMessage _message;
	private final ApiError _error;

	public EpisodeMessageSendStateChangeEvent(State state, EpisodeMessage message, ApiError error) {
		_state = state;
		_message = message;
		_error = error;
	}

	public State getState() { return _state; }

	public EpisodeMessage getMessage() { return _message; }

	/**
	 * The API's error for a FAILURE, null otherwise.
	 */
	public ApiError getError() { return _error; }
}
