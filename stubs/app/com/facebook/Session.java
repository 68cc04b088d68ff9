// Stands in for the Facebook SDK's com.facebook.Session. No Facebook app or server is involved: opening
// or asking for permissions completes on the main looper (OPENING, then OPENED or OPENED_TOKEN_UPDATED)
// for the stand-in's user, granting what was asked except the permissions that user declines. The
// access token "fbtoken:<fbId>:<name>" names the user, so the API stand-in can sign them in.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	private static Session _activeSession;

	// The stand-in's user: whoever "logs in to Facebook" (a test or the launcher may change it)
	private static String _userId = "1002";
	private static String _userName = "Ben Listener";
	private static List<String> _declinedPermissions = new ArrayList<String>();

	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
	private final List<String> _permissions = new ArrayList<String>();
	private SessionState _state = SessionState.CREATED;
	private GraphUser _user;

	/**
	 * Context and applicationId are ignored here, while the SDK's Session uses them to find the
	 * app id and any cached token, so a new Session here never starts with a loaded token.
	 */
	public Session(Context context, String applicationId) {
	}

	/**
	 * Sets who signs in to the Facebook stand-in from now on, and the permissions they decline.
	 */
	public static void setStandInUser(String fbId, String name, String... declinedPermissions) {
		_userId = fbId;
		_userName = name;
		_declinedPermissions = Arrays.asList(declinedPermissions);
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	public SessionState getState() {
		return _state;
	}

	public boolean isOpened() {
		return _state == SessionState.OPENED || _state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public String getAccessToken() {
		return isOpened() ? "fbtoken:" + _user.getId() + ":" + _user.getName() : null;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(_permissions);
	}

	public void addCallback(StatusCallback callback) {
		_callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		_callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		_user = new GraphUser(_userId, _userName);
		addCallback(request._callback);
		_setState(SessionState.OPENING);
		_grant(request._permissions, SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		addCallback(request._callback);
		_grant(request._permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		addCallback(request._callback);
		_grant(request._permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * Only the permissions and state change here, while the SDK also clears its token cache; the
	 * user stays set, but getAccessToken gives null once the state is CLOSED.
	 */
	public void closeAndClearTokenInformation() {
		_permissions.clear();
		_setState(SessionState.CLOSED);
	}

	GraphUser _getUser() {
		return _user;
	}

	private void _grant(final List<String> permissions, final SessionState state) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for(String permission : permissions) {
					if(!_declinedPermissions.contains(permission) && !_permissions.contains(permission)) {
						_permissions.add(permission);
					}
				}
				_setState(state);
			}
		});
	}

	private void _setState(final SessionState state) {
		_state = state;
		// The callbacks hear of each change on the main looper, as the SDK's do; they may remove themselves.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for(StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback _callback;
		private List<String> _permissions = new ArrayList<String>();

		/**
		 * The fragment is ignored here, while the SDK starts its login activity from it.
		 */
		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			_permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> _permissions;
		private StatusCallback _callback;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			_permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}
	}
}
