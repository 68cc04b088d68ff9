/*
 * Pairs a playback state (stopped, playing or buffering) with the episode it concerns, for
 * subscribers that follow playback.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlaybackState;

public class PlayerPlaybackChangeEvent {
	private final PlaybackState _state;
	private final Episode _episode;

	public PlayerPlaybackChangeEvent(PlaybackState state, Episode episode) {
		_state = state;
		_episode = episode;
	}

	public PlaybackState getState() { return _state; }

	public Episode getEpisode() { return _episode; }
}
