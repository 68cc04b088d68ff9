/*
 * Persists the signed-in user and the API token in SharedPreferences. The user is stored as Base64
 * text of its Java serialization under spUser, and the token as plain text under spApiToken.
 */
package com.telmezo.lib.config;

import android.content.SharedPreferences;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.util.SerializationUtil;

/**
 * What is kept for the signed-in user across restarts.
 */
public class UserConfig {
	private final SharedPreferences _preferences;

	public UserConfig(SharedPreferences preferences) {
		_preferences = preferences;
	}

	/**
	 * Lets subclasses keep further keys in the same preferences.
	 */
	protected SharedPreferences _getPreferences() {
		return _preferences;
	}

	public User getUser() {
		try {
			// Any exception while reading the stored user, such as a corrupt or incompatible
			// serialized form, removes the key and returns null, so later reads do not fail again.
			return (User) SerializationUtil.deserializeBase64(_preferences.getString("spUser", null));
		}
		catch(Exception err) {
			_preferences.edit().remove("spUser").apply();
			return null;
		}
	}

	public void setUser(User user) {
		// apply() writes to disk in the background, but reads from the same preferences see the
		// new value at once.
		_preferences.edit().putString("spUser", SerializationUtil.serializeBase64(user)).apply();
	}

	public String getApiToken() {
		return _preferences.getString("spApiToken", null);
	}

	public void setApiToken(String token) {
		_preferences.edit().putString("spApiToken", token).apply();
	}
}
