/*
 * One Feed per episode id is created on first mention and kept in a map; addListener,
 * removeListener and setCanReadMessages each change a feed's state and then call _update, which
 * starts or stops that feed's timer task. Timer ticks fire on the shared timer thread and are
 * posted to the main looper, where _poll sends at most one request at a time and each answer
 * advances _lastEventId. All feed state is meant to be touched on the main looper, so callers are
 * expected to be on the main thread too.
 */
package com.telmezo.lib.realtime;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.util.TimerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the event feed of each episode that has listeners and may be read, and delivers ban and
 * unban events on the main looper. A feed starts at its latest event: the first answer is only
 * read for its last event id, so past bans are not replayed.
 */
public class EpisodeRealtimeManager {
	/**
	 * Milliseconds between ticks, as java.util.Timer counts them; a slow answer stretches the gap,
	 * because a tick is skipped while a request is still pending.
	 */
	private static final long POLL_INTERVAL = 2000;

	private final ApiManager _api;
	private final Timer _timer;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Feed> _feeds = new HashMap<Integer, Feed>();

	public EpisodeRealtimeManager(ApiManager api, TimerManager timerManager) {
		_api = api;
		// The timer is shared through TimerManager, so the task stays short: it only posts to the
		// handler.
		_timer = timerManager.getTurkTimer();
	}

	public void addListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		_getFeed(episodeId)._listeners.add(listener);
		_getFeed(episodeId)._update();
	}

	public void removeListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		_getFeed(episodeId)._listeners.remove(listener);
		_getFeed(episodeId)._update();
	}

	public void setCanReadMessages(int episodeId, boolean canRead) {
		_getFeed(episodeId)._canRead = canRead;
		_getFeed(episodeId)._update();
	}

	private Feed _getFeed(int episodeId) {
		Feed feed = _feeds.get(episodeId);
		if(feed == null) {
			feed = new Feed(episodeId);
			_feeds.put(episodeId, feed);
		}
		return feed;
	}

	/**
	 * One episode's feed. Everything but the timer tick runs on the main looper.
	 */
	private class Feed {
		private final int _episodeId;
		private final List<EpisodeRealtimeListenerBase> _listeners = new ArrayList<EpisodeRealtimeListenerBase>();
		private boolean _canRead;
		private TimerTask _task;
		private ApiFuture<JSONArray> _request;
		private Integer _lastEventId;

		Feed(int episodeId) {
			_episodeId = episodeId;
		}

		void _update() {
			// Polling needs both a listener and permission to read: adding a listener before
			// setCanReadMessages(id, true) schedules nothing until that call.
			boolean poll = _canRead && !_listeners.isEmpty();
			if(poll && _task == null) {
				_task = new TimerTask() {
					@Override
					public void run() {
						_handler.post(new Runnable() {
							@Override
							public void run() { _poll(); }
						});
					}
				};
				// A delay of 0 polls at once, then every POLL_INTERVAL.
				_timer.schedule(_task, 0, POLL_INTERVAL);
			}
			else if(!poll && _task != null) {
				// Stopping also drops the pending request and the event cursor, so a later restart
				// begins at the newest event again instead of replaying what came in meanwhile.
				_task.cancel();
				_task = null;
				if(_request != null) _request.abort();
				_request = null;
				_lastEventId = null;
			}
		}

		void _poll() {
			// Stopped since the tick, or the previous answer is still awaited
			if(_task == null || _request != null) return;

			// Passes 0 until a first answer has set the cursor, then the highest event id seen so
			// far.
			_request = _api.getEpisodeEvents(_episodeId, _lastEventId == null ? 0 : _lastEventId);
			_request.notify(new ApiCallbackBase<JSONArray>() {
				@Override
				public void onSuccess(JSONArray events) {
					// The first answer after a start only sets the cursor: with events 5, 7 and 6
					// it delivers nothing and stores 7, and the next answer delivers its events
					// and raises the cursor past them.
					boolean deliver = (_lastEventId != null);
					int lastEventId = (_lastEventId == null ? 0 : _lastEventId);
					for(int i = 0; i < events.length(); i++) {
						JSONObject event = events.optJSONObject(i);
						// Max rather than the last element, so the order of the array does not
						// matter; a missing id reads as 0 and cannot lower the cursor.
						lastEventId = Math.max(lastEventId, event.optInt("event_id"));
						if(deliver) _deliver(event.optString("type"), new User(event.optJSONObject("user")));
					}
					_lastEventId = lastEventId;
				}

				@Override
				public void onDone() {
					// Clearing the pending request here frees the next tick to send a new one.
					_request = null;
				}
			});
		}

		void _deliver(String type, User user) {
			// Iterates over a copy so a listener may remove itself from within its callback.
			for(EpisodeRealtimeListenerBase listener : new ArrayList<EpisodeRealtimeListenerBase>(_listeners)) {
				if("ban".equals(type)) listener.onUserBanned(user);
				else if("unban".equals(type)) listener.onUserSbanned(user);
			}
		}
	}
}
