/*
 * Reads the app's fixed settings once from resources into final fields, and keeps a static current
 * instance. CustomApplication sets that instance at start, and other code reads it through
 * getCurrent. The values never change after construction.
 */
package com.telmezo.custom.config;

import android.content.Context;
import android.content.res.Resources;

import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.config.AppConfig;

/**
 * The app's settings, read from res/values/config.xml.
 */
public class CustomAppConfig extends AppConfig {
	/**
	 * Process-wide instance. It is null until CustomApplication.onCreate calls setCurrent, so
	 * readers such as the player service and the support manager depend on that having run.
	 */
	private static CustomAppConfig _current;
	
	private final int _appId;
	private final String _apiBaseUrl;
	private final String _storeAppName;
	private final String _facebookAppId;
	private final String _hockeyAppId;
	private final boolean _hockeyAppCrashEnabled;
	private final boolean _hockeyAppUpdateEnabled;
	
	/**
	 * Each value is a required resource; a missing entry makes the lookup throw
	 * Resources.NotFoundException and stops construction.
	 */
	public CustomAppConfig(Context context) {
		Resources res = context.getResources();
		
		_appId = res.getInteger(R.integer.config_app_id);
		_apiBaseUrl = res.getString(R.string.config_api_base_url);
		_storeAppName = res.getString(R.string.config_store_app_name);
		_facebookAppId = res.getString(R.string.config_facebook_app_id);
		_hockeyAppId = res.getString(R.string.config_hockeyapp_app_id);
		_hockeyAppCrashEnabled = res.getBoolean(R.bool.config_hockeyapp_crash_enabled);
		_hockeyAppUpdateEnabled = res.getBoolean(R.bool.config_hockeyapp_update_enabled);
	}
	
	public static CustomAppConfig getCurrent() { return _current; }
	
	public static void setCurrent(CustomAppConfig config) { _current = config; }
	
	public int getAppId() { return _appId; }
	
	public String getApiBaseUrl() { return _apiBaseUrl; }
	
	public String getStoreAppName() { return _storeAppName; }
	
	public String getFacebookAppId() { return _facebookAppId; }
	
	@Override
	public String getHockeyAppId() { return _hockeyAppId; }
	
	public boolean isHockeyAppCrashEnabled() { return _hockeyAppCrashEnabled; }
	
	public boolean isHockeyAppUpdateEnabled() { return _hockeyAppUpdateEnabled; }
}
