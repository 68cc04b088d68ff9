/*
 * Wraps the HockeyApp CrashManager and UpdateManager registration for one activity, using the app
 * id from AppConfig; both flags are fixed at construction, and each check does nothing when its
 * flag is off.
 */
package com.telmezo.lib.support;

import android.app.Activity;

import com.telmezo.lib.config.AppConfig;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * HockeyApp's crash reports and update checks, each only when its flag is on.
 */
public class HockeyAppService {
	private final Activity _activity;
	private final AppConfig _appConfig;
	private final boolean _crashEnabled;
	private final boolean _updateEnabled;
	
	public HockeyAppService(Activity activity, AppConfig appConfig, boolean crashEnabled, boolean updateEnabled) {
		_activity = activity;
		_appConfig = appConfig;
		_crashEnabled = crashEnabled;
		_updateEnabled = updateEnabled;
	}
	
	public void checkForCrashes() {
		if (_crashEnabled) {
			CrashManager.register(_activity, _appConfig.getHockeyAppId());
		}
	}
	
	public void checkForUpdates() {
		if (_updateEnabled) {
			UpdateManager.register(_activity, _appConfig.getHockeyAppId());
		}
	}
}
