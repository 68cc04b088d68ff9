/*
 * Combines the application settings and their show from one JSON response. Each part is built only
 * when its key holds a JSON object, and otherwise its getter returns null, so callers must check
 * both.
 */
package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The app's data together with its show. Either may be missing from a response.
 */
public class UserApplicationData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UserApplication _application;
	private final Show _show;

	public UserApplicationData(JSONObject json) {
		_application = json.optJSONObject("application") != null ? new UserApplication(json.optJSONObject("application")) : null;
		_show = json.optJSONObject("show") != null ? new Show(json.optJSONObject("show")) : null;
	}

	public UserApplication getApplication() { return _application; }

	public Show getShow() { return _show; }
}
