// Stands in for the Facebook SDK's com.facebook.Request: the "me" request, answered on the main looper
// with the user the session was opened for, or an error when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session _session;
	private final GraphUserCallback _callback;

	private Request(Session session, GraphUserCallback callback) {
		_session = session;
		_callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * No Graph API call is made here, unlike the SDK, which fetches the user over HTTP; the
	 * callback still comes on the main thread.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(_session.isOpened()) {
					_callback.onCompleted(_session._getUser(), new Response(null));
				}
				else _callback.onCompleted(null, new Response(new Exception("The session is not open")));
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
