/*
 * Parses one episode from a JSON object. Optional fields are kept in boxed Integer or Boolean
 * form, so a missing key stays null, which the exist* checks test. Their getters fall back to 0 or
 * false instead.
 */
package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An episode. Lists carry only part of its fields; the exist* methods tell which optional ones came.
 * Two episodes are equal when their ids are.
 */
public class Episode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _episodeId;
	private final int _userId;
	private final String _title;
	private final String _type;
	private final User _author;
	private final Integer _length;
	private Boolean _like;
	private final String _siteUrl;
	private final Boolean _downloadEnabled;
	private final boolean _live;

	public Episode(JSONObject json) {
		// A missing or non-numeric id reads as 0, so all episodes without an id compare equal to
		// each other.
		_episodeId = json.optInt("episode_id");
		_userId = json.optInt("user_id");
		_title = json.optString("title", null);
		_type = json.optString("type", null);
		_author = json.optJSONObject("author") != null ? new User(json.optJSONObject("author")) : null;
		// The key is checked with has() rather than compared to a sentinel, so a present length of
		// 0 stays distinct from a missing one: for {"length":0}, existLength is true and getLength
		// gives 0.
		_length = json.has("length") ? json.optInt("length") : null;
		// The only field that changes after parsing, through setLike. It stays null when the JSON
		// had no like key and setLike was never called.
		_like = json.has("like") ? json.optBoolean("like") : null;
		_siteUrl = json.optString("site_url", null);
		_downloadEnabled = json.has("download_enabled") ? json.optBoolean("download_enabled") : null;
		// The primitive form means a missing live key reads as false.
		_live = json.optBoolean("live");
	}

	public int getEpisodeId() { return _episodeId; }

	public int getUserId() { return _userId; }

	public String getTitle() { return _title; }

	public String getType() { return _type; }

	public User getAuthor() { return _author; }

	/**
	 * Length in milliseconds, 0 when unknown.
	 */
	public int getLength() { return _length != null ? _length : 0; }

	public boolean existLength() { return _length != null; }

	public boolean getLike() { return _like != null && _like; }

	public void setLike(boolean like) { _like = like; }

	public boolean existLike() { return _like != null; }

	public String getSiteUrl() { return _siteUrl; }

	public boolean existDownloadEnabled() { return _downloadEnabled != null; }

	public boolean isLive() { return _live; }

	@Override
	public boolean equals(Object other) {
		// Only the id counts, so two partial copies of the same episode taken from different lists
		// are equal and fall together in hash sets.
		return other instanceof Episode && ((Episode) other)._episodeId == _episodeId;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashCode consistent with equals.
		return _episodeId;
	}
}
