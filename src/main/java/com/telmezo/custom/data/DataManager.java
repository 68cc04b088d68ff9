/*
 * Holds the current Show and UserApplication for one app id, filled from the copy cached in
 * CustomUserConfig or from ApiManager. init must run first. It moves the state from UNINITIALIZED
 * to INITIALIZING, and to INITIALIZED once data arrives; until then syncData does nothing. Fetches
 * end in SyncDataCallback, and both fetches and cache hits end in _updateData, which stores the
 * pair, rewrites the cache and posts update events. Sign-in, sign-out and follow events from the
 * bus adjust the author's fan flag or force a sync.
 */
package com.telmezo.custom.data;

import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserFollowChangeEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show data manager 
 *
 * Cache and provide easy access to the current show data (cover, title, authorId, etc.)
 */
public class DataManager {
	public static enum State { 
		UNINITIALIZED,
		INITIALIZING,
		INITIALIZED
	}
	 
	private final EventBus _eventBus;
	private final ApiManager _api;
	private final CustomUserConfig _userConfig;
	private State _state;
	private final Logger _logger;
	private final int _appId;
	private Show _currShow;
	private UserApplication _currApp;
	
	public DataManager(EventBus eventBus, ApiManager api, CustomUserConfig userConfig, int appId) {
		_appId = appId;
		_eventBus = eventBus;
		_logger = LoggerFactory.getLogger(DataManager.class);
		_api = api;
		_state = State.UNINITIALIZED;
		_userConfig = userConfig;

		// Registering in the constructor means the handlers below get events before init runs, so
		// they check for a null show or the state themselves.
		_eventBus.register(this);	
	}
	
	public State getState() { return _state; }
	
	public void init() {
		if(_state == State.UNINITIALIZED) {
			_logger.info("initializing");
		
			_updateState(DataManager.State.INITIALIZING);
			
			//check for cached user application data
			UserApplicationData data = _userConfig.getUserApplicationData();
			// A cached entry missing either part counts as no cache, and a full fetch happens
			// instead.
			if(data != null && data.getShow() != null && data.getApplication() != null) {
				_logger.info("initialized from cache");
				_updateData(data);
			}
			else {
				_api
					.getUserApplicationData(_appId)
					.notify(new ApiCallbackMainThread<UserApplicationData>(new SyncDataCallback()));
			}
		}
	}
	
	public void syncData(boolean force) {
		if(_state == State.INITIALIZED) {
			// A stored time of 0, the default when no sync has succeeded, makes the elapsed time
			// far exceed the limit below, so a non-forced call still proceeds.
			_logger.info("syncData, force: " + force);
			
			// Sync at most every 6 hours unless forced
			if(!force && ((new Date().getTime() - _userConfig.getLastDataSync()) < 21600000L)) return;
			
			_logger.info("synching data");
			
			_api
				.getUserApplicationData(_appId, force)
				.notify(new ApiCallbackMainThread<UserApplicationData>(new SyncDataCallback()));
		}
	}
	
	public int getAppId() { return _appId; }
	
	public Show getShow() { return _currShow; }
	
	public UserApplication getApp() { return _currApp; }
	
	public void onEventMainThread(UserFollowChangeEvent event) {
		// Changes the fan flag in place on the shared Show object and posts no event, unlike the
		// sign-out handler.
		if(_currShow != null && _currShow.getAuthor() != null && _currShow.getAuthor().getUserId() == event.getUserId()) {
			_currShow.getAuthor().setFan(event.isFollowing());
		}
	}

	public void onEventMainThread(UserSignInSuccessEvent event) {
		// Has an effect only once INITIALIZED, since syncData checks the state; forcing skips the
		// time limit.
		syncData(true);
	}

	public void onEventMainThread(UserSignOutEvent event) {
		if(_currShow != null && _currShow.getAuthor() != null) {
			_currShow.getAuthor().setFan(false);
			
			_eventBus.post(new ShowUpdateSuccessEvent(_currShow));
		}
	}

	private void _updateState(State newState) {
		if(newState != _state) {
			_state = newState;
			_eventBus.post(new DataManagerStateChangeEvent(newState));
		}
	}
	
	private void _updateData(UserApplicationData data) {
		_currShow = data.getShow();
		_currApp = data.getApplication();
		
		// The state is set after the fields, so listeners of the state event already see non-null
		// getShow and getApp. It is also set before the update events are posted.
		_updateState(State.INITIALIZED);
		
		_userConfig.setUserApplicatonData(data);
		
		_eventBus.post(new ShowUpdateSuccessEvent(data.getShow()));
		_eventBus.post(new UserApplicationUpdateSuccessEvent(data.getApplication()));
	}

	private class SyncDataCallback extends ApiCallbackBase<UserApplicationData> {
		@Override
		public void onSuccess(UserApplicationData data) {
			if(data.getShow() != null && data.getApplication() != null) {
				_logger.info(_state == DataManager.State.INITIALIZING ? "initialized" : "sync successful");
				
				_userConfig.setLastDataSync((new Date()).getTime());
				
				_updateData(data);
			}
			else {
				// An answer missing the show or the application goes to onFailure, so it gets the
				// same state handling as a network error.
				onFailure(new ApiError(400, "Unable to parse user application data"));
			}
		}
		
		@Override
		public void onFailure(ApiError error) {
			_logger.warn(_state == DataManager.State.INITIALIZING ? "unable to initialize" : "unable to sync data: " + error.getMessage());
			
			// During INITIALIZING the state falls back to UNINITIALIZED so init can be called
			// again. A failed sync after initialization keeps the previous data and state.
			if(_state != DataManager.State.INITIALIZED) {
				_updateState(DataManager.State.UNINITIALIZED);
			}
		}
	}

}
