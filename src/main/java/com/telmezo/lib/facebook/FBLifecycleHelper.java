/*
 * Ties one screen to the Facebook SDK's process-wide active session: onCreate makes sure one
 * exists, onResume and onPause attach and detach the screen's status callback, and
 * clearActiveSession closes the current session and swaps in a fresh one. The helper holds no
 * session of its own; every call goes through Session.getActiveSession, so all screens using it
 * share the same session.
 */
package com.telmezo.lib.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Keeps the active Facebook session across the lifecycle of the screen that uses it.
 */
public class FBLifecycleHelper {
	private final Activity _activity;
	private final String _appId;
	private final Session.StatusCallback _callback;

	public FBLifecycleHelper(Activity activity, String appId, Session.StatusCallback callback) {
		_activity = activity;
		_appId = appId;
		_callback = callback;
	}

	/**
	 * An active session is kept (it may be opening or open already), otherwise a new one becomes active.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if(Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(_activity, _appId));
		}
	}

	/**
	 * Added on resume and removed on pause, so the callback only hears status changes while the
	 * screen is in the foreground; both calls rely on onCreate having run first so that an active
	 * session exists.
	 */
	public void onResume() {
		if(_callback != null) {
			Session.getActiveSession().addCallback(_callback);
		}
	}

	public void onPause() {
		if(_callback != null) {
			Session.getActiveSession().removeCallback(_callback);
		}
	}

	/**
	 * The session stays the active one in memory, and the sign-in flow runs without another activity,
	 * so there is nothing to save, forward or release in the three calls below.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
	}

	/**
	 * Closes the active session, forgetting its token, and makes a new (not yet opened) one active.
	 */
	public void clearActiveSession() {
		Session session = Session.getActiveSession();
		if(session != null) {
			session.closeAndClearTokenInformation();
		}
		// A new session is made active even when none existed, so the next onResume still finds
		// one to attach to.
		Session.setActiveSession(new Session(_activity, _appId));
	}
}
