/*
 * Prepares a support email. It reads the help address from DataManager's app data and, when one
 * exists, builds a mailto intent whose subject names the app and whose body ends in a diagnostic
 * footer. The outcome goes to the AsyncCallback synchronously, before the method returns.
 */
package com.telmezo.custom.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.user.UserManager;

/**
 * Support requests by email to the app's help address.
 */
public class CustomAppSupportManager {
	private final Context _context;
	private final DataManager _dataManager;
	private final UserManager _userManager;
	
	public CustomAppSupportManager(Context context, DataManager dataManager, UserManager userManager) {
		_context = context;
		_dataManager = dataManager;
		_userManager = userManager;
	}
	
	/**
	 * A mail intent to the help email, its text naming the app, its version, the device and the user.
	 */
	public void createSupportEmailIntent(AsyncCallback<Intent, String> callback) {
		// A null address fails the request with a message and builds no intent.
		String email = _dataManager.getApp().getHelpEmail();
		
		if (email == null) {
			callback.onFailure("This app has no support email address");
		}
		else {
			String appName = CustomAppConfig.getCurrent().getStoreAppName();
			String version = null;
			
			try {
				version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e) {}
			
			// The leading blank lines leave room for the user's text above the footer. For
			// example: "\n\n--\nApp: Radio\nVersion: 1.2\nDevice: ...".
			String body = "\n\n--\nApp: " + appName 
				+ "\nVersion: " + version 
				+ "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL 
				+ "\nAndroid: " + Build.VERSION.RELEASE 
				+ "\nUser id: " + (_userManager.isUserLogged() ? String.valueOf(_userManager.getUser().getUserId()) : "-");
			
			// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
			intent.putExtra(Intent.EXTRA_SUBJECT, appName + " support");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			
			callback.onSuccess(intent);
		}
		
		// Runs on both paths, after onSuccess or onFailure.
		callback.onDone();
	}
}
