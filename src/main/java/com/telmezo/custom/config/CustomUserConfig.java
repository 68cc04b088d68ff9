/*
 * Keeps two values in the shared preferences held by UserConfig: a last-sync time and a
 * UserApplicationData object stored as a Base64 string. Each getter falls back to a default and
 * deletes its key when reading fails, so an unreadable value gives 0 or null once instead of
 * failing on every later read.
 */
package com.telmezo.custom.config;

import android.content.SharedPreferences;

import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.util.SerializationUtil;

public class CustomUserConfig extends UserConfig {
	
	public CustomUserConfig(SharedPreferences pref) {
		super(pref);
	}
	
	public long getLastDataSync() {
		// 0 is returned both when the key is absent and when the read fails.
		long result = 0;
		
		try {
			result = _getPreferences().getLong("spcLastDataSync", 0);
		}
		catch (Exception err) {
			_getPreferences().edit().remove("spcLastDataSync").apply();
		}
		
		return result;
	}
	
	public void setLastDataSync(long time) {
		_getPreferences().edit().putLong("spcLastDataSync", time).apply();
	}
	
	public void setUserApplicatonData(UserApplicationData data) {
		if(data != null) {
			// A null argument removes the key instead of storing anything, so
			// getUserApplicationData then returns null.
			_getPreferences().edit().putString("spcUserApplicationData", SerializationUtil.serializeBase64(data)).apply();
		} 
		else _getPreferences().edit().remove("spcUserApplicationData").apply();
	}
	
	public UserApplicationData getUserApplicationData() {
		UserApplicationData result = null;
		
		try {
			String data = _getPreferences().getString("spcUserApplicationData", null);
			result = (UserApplicationData) SerializationUtil.deserializeBase64(data);
		}
		catch (Exception err) {
			_getPreferences().edit().remove("spcUserApplicationData").apply();
		}
		
		return result;
	}
}
