/*
 * Parses a user from JSON. Because User is Serializable, UserConfig can store it as the signed-in
 * user. Every field is fixed at parse time except the fan flag, which setFan changes locally.
 */
package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _userId;
	private final String _name;
	private final String _fbUserId;
	private final boolean _verified;
	private boolean _fan;

	public User(JSONObject json) {
		_userId = json.optInt("user_id");
		_name = json.optString("name", null);
		_fbUserId = json.optString("fb_user_id", null);
		// Missing verified or is_fan keys read as false.
		_verified = json.optBoolean("verified");
		_fan = json.optBoolean("is_fan");
	}

	public int getUserId() { return _userId; }

	public String getName() { return _name; }

	public String getFbUserId() { return _fbUserId; }

	public boolean isVerified() { return _verified; }

	/**
	 * Whether the signed-in user follows this user.
	 */
	public boolean isFan() { return _fan; }

	public void setFan(boolean fan) { _fan = fan; }
}
