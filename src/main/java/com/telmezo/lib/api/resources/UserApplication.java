/*
 * Parses the app's settings from JSON. The help email is null when the key is absent or JSON null,
 * and the selection colour is turned into an Android colour int.
 */
package com.telmezo.lib.api.resources;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONObject;

public class UserApplication implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _helpEmail;
	private final int _skinSelectionColor;

	public UserApplication(JSONObject json) {
		_helpEmail = json.isNull("help_email") ? null : json.optString("help_email", null);
		// The fallback string is used only when the key is missing. A malformed colour string
		// makes Color.parseColor throw IllegalArgumentException, which fails the whole
		// constructor.
		_skinSelectionColor = Color.parseColor(json.optString("skin_selection_color", "#3399cc"));
	}

	public String getHelpEmail() { return _helpEmail; }

	public int getSkinSelectionColor() { return _skinSelectionColor; }
}
