/*
 * Carries an episode id and its like value, as EpisodeManager posts it after the API confirms a
 * change.
 */
package com.telmezo.lib.events;

public class EpisodeLikeChangeEvent {
	private final int _episodeId;
	private final boolean _like;

	public EpisodeLikeChangeEvent(int episodeId, boolean like) {
		_episodeId = episodeId;
		_like = like;
	}

	public int getEpisodeId() { return _episodeId; }

	public boolean getLike() { return _like; }
}
