/*
 * Holds the signed-in user in memory, mirrors it with the API token into UserConfig, and keeps
 * ApiManager's auth token in step with that state. Sign-in is two chained API calls, a Facebook
 * token exchange and then a user fetch, each answered on the main thread; the user, the stored
 * config and the events change only after both succeed. Every change of state is announced on the
 * EventBus: sign-in success or failure, sign-out, user refresh and follow changes.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.events.UserFollowChangeEvent;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signed-in user. The user and the API token are kept in the UserConfig, so a sign-in survives
 * a restart.
 */
public class UserManager {
	public static enum LoginChannel {
		FACEBOOK
	}

	private final EventBus _eventBus;
	private final ApiManager _api;
	private final UserConfig _userConfig;
	private final Logger _logger;
	private User _user;

	public UserManager(EventBus eventBus, ApiManager api, UserConfig userConfig) {
		_eventBus = eventBus;
		_api = api;
		_userConfig = userConfig;
		_logger = LoggerFactory.getLogger(UserManager.class);
		_user = userConfig.getUser();

		// A stored token is used only together with a stored user, so a token left without a user
		// starts signed out.
		_api.setAuthToken(_user != null ? userConfig.getApiToken() : null);
	}

	public boolean isUserLogged() { return _user != null; }

	public User getUser() { return _user; }

	/**
	 * Signs in at the API with a Facebook access token, then loads the user.
	 */
	public void loginWithFacebook(String fbToken) {
		_api.loginWithFacebook(fbToken).notify(new ApiCallbackMainThread<String>(new ApiCallbackBase<String>() {
			@Override
			public void onSuccess(final String token) {
				// Set before the user fetch so that call is authenticated with the new token;
				// nothing is persisted yet.
				_api.setAuthToken(token);
				_api.getCurrentUser(true).notify(new ApiCallbackMainThread<User>(new ApiCallbackBase<User>() {
					@Override
					public void onSuccess(User user) {
						_logger.info("Signed in user " + user.getUserId());
						_user = user;
						_userConfig.setUser(user);
						_userConfig.setApiToken(token);
						_eventBus.post(new UserSignInSuccessEvent(user, LoginChannel.FACEBOOK));
					}

					@Override
					public void onFailure(ApiError error) {
						// Restores the token of the user held before, or none, so a half-finished
						// sign-in leaves the previous state as it was.
						_api.setAuthToken(_user != null ? _userConfig.getApiToken() : null);
						_onLoginFailure(error);
					}
				}));
			}

			@Override
			public void onFailure(ApiError error) {
				_onLoginFailure(error);
			}
		}));
	}

	public void logout() {
		_user = null;
		_userConfig.setUser(null);
		_userConfig.setApiToken(null);
		// Memory, storage and the API token are all cleared before the event, so subscribers see a
		// signed-out manager.
		_api.setAuthToken(null);
		_eventBus.post(new UserSignOutEvent());
	}

	/**
	 * Reloads the signed-in user from the API.
	 */
	public void syncUser(boolean force) {
		// With nobody signed in there is nothing to sync; force is passed straight on to
		// getCurrentUser.
		if(_user == null) return;

		_api.getCurrentUser(force).notify(new ApiCallbackMainThread<User>(new ApiCallbackBase<User>() {
			@Override
			public void onSuccess(User user) {
				// Dropped when the user signed out meanwhile
				if(_user != null && _user.getUserId() == user.getUserId()) {
					_user = user;
					_userConfig.setUser(user);
					_eventBus.post(new UserUpdateSuccessEvent(user));
				}
			}
		}));
	}

	public void setFollow(final int userId, boolean following) {
		_api.setFollow(userId, following).notify(new ApiCallbackMainThread<Boolean>(new ApiCallbackBase<Boolean>() {
			@Override
			public void onSuccess(Boolean following) {
				// Posts the follow state the API returned, which may differ from the one
				// requested.
				_eventBus.post(new UserFollowChangeEvent(userId, following));
			}
		}));
	}

	private void _onLoginFailure(ApiError error) {
		_logger.warn("Sign-in failed: " + error.getMessage());
		_eventBus.post(new UserSignInFailureEvent(LoginChannel.FACEBOOK, error.getMessage()));
	}
}
