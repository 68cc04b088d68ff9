/*
 * Parses a show from JSON: the id (0 when missing), the title (null when missing), and an author
 * built as a nested User only when the author key holds an object.
 */
package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

public class Show implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _showId;
	private final String _title;
	private final User _author;

	public Show(JSONObject json) {
		_showId = json.optInt("show_id");
		_title = json.optString("title", null);
		_author = json.optJSONObject("author") != null ? new User(json.optJSONObject("author")) : null;
	}

	public int getShowId() { return _showId; }

	public String getTitle() { return _title; }

	public User getAuthor() { return _author; }
}
