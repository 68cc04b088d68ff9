/*
 * Client for the show API. Each public method names an endpoint and a Parser for its JSON
 * response, and hands both to _request. _request runs the HTTP call on a cached thread pool and
 * completes an ApiFuture. Bodies of successful responses go through the method's parser. Statuses
 * of 400 and up become an ApiError with the server's "error" text. Network and JSON failures
 * become an ApiError with status 0.
 */
package com.telmezo.lib.api;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.api.resources.UserApplicationData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client of the show's API. Requests run on a background thread; the signed-in user's token
 * goes with each of them.
 */
public class ApiManager {
	private final String _baseUrl;
	/**
	 * Built from the same base URL that requests use.
	 */
	private final RouteBuilder _routeBuilder;
	private final ExecutorService _executor;
	private final Logger _logger;
	/**
	 * Volatile because it may be set on one thread and read by whichever thread starts a request.
	 */
	private volatile String _authToken;

	public ApiManager(String baseUrl) {
		_baseUrl = baseUrl;
		_routeBuilder = new RouteBuilder(baseUrl);
		// A cached pool starts threads as needed and reuses idle ones, so requests run in parallel
		// and may complete in any order.
		_executor = Executors.newCachedThreadPool();
		_logger = LoggerFactory.getLogger(ApiManager.class);
	}

	public RouteBuilder getRouteBuilder() { return _routeBuilder; }

	public String getAuthToken() { return _authToken; }

	public void setAuthToken(String token) { _authToken = token; }

	public ApiFuture<UserApplicationData> getUserApplicationData(int appId) {
		return getUserApplicationData(appId, false);
	}

	/**
	 * force turns off the HTTP cache for this request (see setUseCaches below).
	 */
	public ApiFuture<UserApplicationData> getUserApplicationData(int appId, boolean force) {
		return _request("GET", "/apps/" + appId + "/data", null, force, new Parser<UserApplicationData>() {
			@Override
			UserApplicationData parse(String body) throws JSONException {
				return new UserApplicationData(new JSONObject(body));
			}
		});
	}

	public ApiFuture<List<Episode>> getShowEpisodes(int showId) {
		return _request("GET", "/shows/" + showId + "/episodes", null, false, new Parser<List<Episode>>() {
			@Override
			List<Episode> parse(String body) throws JSONException {
				JSONArray array = new JSONArray(body);
				List<Episode> episodes = new ArrayList<Episode>();
				for(int i = 0; i < array.length(); i++) {
					episodes.add(new Episode(array.getJSONObject(i)));
				}
				return episodes;
			}
		});
	}

	public ApiFuture<Episode> getEpisode(int episodeId) {
		return _request("GET", "/episodes/" + episodeId, null, false, new Parser<Episode>() {
			@Override
			Episode parse(String body) throws JSONException {
				return new Episode(new JSONObject(body));
			}
		});
	}

	public ApiFuture<String> getEpisodePrerollUrl(int episodeId) {
		// The result is the response's "url" field.
		return _request("GET", "/episodes/" + episodeId + "/preroll", null, false, URL_PARSER);
	}

	public ApiFuture<String> getEpisodeShoutcastStreamingUrl(int episodeId, int offset, String referrer) {
		// For example, episode 5, offset 30 and referrer "app_42" give
		// "/episodes/5/stream?offset=30&referrer=app_42". A null referrer is sent as empty.
		return _request("GET", "/episodes/" + episodeId + "/stream?offset=" + offset + "&referrer=" + _encode(referrer), null, false, URL_PARSER);
	}

	/**
	 * Exchanges a Facebook access token for an API token.
	 */
	public ApiFuture<String> loginWithFacebook(String fbToken) {
		// Sends {"fb_token": ...} and returns the response's "token" field. This method does not
		// store the token; setAuthToken does.
		return _request("POST", "/auth/facebook", _body("fb_token", fbToken), false, new Parser<String>() {
			@Override
			String parse(String body) throws JSONException {
				return new JSONObject(body).getString("token");
			}
		});
	}

	public ApiFuture<User> getCurrentUser(boolean force) {
		return _request("GET", "/users/me", null, force, new Parser<User>() {
			@Override
			User parse(String body) throws JSONException {
				return new User(new JSONObject(body));
			}
		});
	}

	public ApiFuture<Boolean> setFollow(int userId, boolean following) {
		// The result is the server's "following" value, which is not necessarily the value
		// requested.
		return _request("POST", "/users/" + userId + "/follow", _body("following", following), false, _booleanParser("following"));
	}

	public ApiFuture<Boolean> setLike(int episodeId, boolean like) {
		// The result is the server's "like" value, read the same way.
		return _request("POST", "/episodes/" + episodeId + "/like", _body("like", like), false, _booleanParser("like"));
	}

	public ApiFuture<List<EpisodeMessage>> getEpisodeMessages(int episodeId) {
		return _request("GET", "/episodes/" + episodeId + "/messages", null, false, new Parser<List<EpisodeMessage>>() {
			@Override
			List<EpisodeMessage> parse(String body) throws JSONException {
				JSONArray array = new JSONArray(body);
				List<EpisodeMessage> messages = new ArrayList<EpisodeMessage>();
				for(int i = 0; i < array.length(); i++) {
					messages.add(new EpisodeMessage(array.getJSONObject(i)));
				}
				return messages;
			}
		});
	}

	public ApiFuture<EpisodeMessage> sendEpisodeMessage(int episodeId, String text) {
		return _request("POST", "/episodes/" + episodeId + "/messages", _body("text", text), false, new Parser<EpisodeMessage>() {
			@Override
			EpisodeMessage parse(String body) throws JSONException {
				return new EpisodeMessage(new JSONObject(body));
			}
		});
	}

	public ApiFuture<Boolean> deleteEpisodeMessage(int messageId) {
		// Any response below 400 counts as deleted, and the body is ignored.
		return _request("DELETE", "/messages/" + messageId, null, false, new Parser<Boolean>() {
			@Override
			Boolean parse(String body) {
				return true;
			}
		});
	}

	/**
	 * Realtime events of an episode (bans, unbans) newer than the given event id.
	 */
	public ApiFuture<JSONArray> getEpisodeEvents(int episodeId, int sinceEventId) {
		// The raw array is returned; the caller interprets each event.
		return _request("GET", "/episodes/" + episodeId + "/events?since=" + sinceEventId, null, false, new Parser<JSONArray>() {
			@Override
			JSONArray parse(String body) throws JSONException {
				return new JSONArray(body);
			}
		});
	}

	private <T> ApiFuture<T> _request(final String method, final String path, final JSONObject body, final boolean force, final Parser<T> parser) {
		final ApiFuture<T> future = new ApiFuture<T>();
		// Read once on the calling thread, so a later setAuthToken does not change a request
		// already started.
		final String token = _authToken;

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					// Paths start with "/", so the base URL should have no trailing slash.
					connection = (HttpURLConnection) new URL(_baseUrl + path).openConnection();
					connection.setRequestMethod(method);
					// Hitting either 10-second timeout throws SocketTimeoutException, an
					// IOException, which ends as a status-0 error.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// A forced request skips any HTTP cache
					connection.setUseCaches(!force);
					// Sends "Authorization: Token <token>". Requests made while signed out carry
					// no header.
					if(token != null) {
						connection.setRequestProperty("Authorization", "Token " + token);
					}
					if(body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						// The JSON body is sent as UTF-8.
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}

					// Sends the request and blocks this worker thread until the status arrives.
					int status = connection.getResponseCode();
					// HttpURLConnection gives error bodies through getErrorStream, which may be
					// null; _read turns that into "".
					String text = _read(status < 400 ? connection.getInputStream() : connection.getErrorStream());

					if(status < 400) {
						// A JSONException from the parser is caught below, so an unreadable 200
						// response also becomes a status-0 error.
						future._complete(parser.parse(text), null);
					}
					else {
						// For example, a 404 with body {"error":"Not found"} gives ApiError(404,
						// "Not found"), while a non-JSON body gives "HTTP 404".
						future._complete(null, new ApiError(status, _errorMessage(status, text)));
					}
				}
				catch(IOException | JSONException e) {
					_logger.warn(method + " " + path + " failed: " + e.getMessage());
					future._complete(null, new ApiError(0, e.getMessage()));
				}
				finally {
					// Runs on every path, including failures, to release the connection.
					if(connection != null) connection.disconnect();
				}
			}
		});

		return future;
	}

	private static String _read(InputStream in) throws IOException {
		// A null stream, as from getErrorStream with no body, reads as empty.
		if(in == null) return "";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		// Always decoded as UTF-8, whatever charset the response declares.
		return out.toString("UTF-8");
	}

	private static String _errorMessage(int status, String body) {
		try {
			// An empty or non-JSON body, or one without "error", falls back to the status.
			return new JSONObject(body).getString("error");
		}
		catch(JSONException e) {
			return "HTTP " + status;
		}
	}

	private static JSONObject _body(String key, Object value) {
		try {
			// put only throws for a null key or a non-finite number, and callers pass literal keys
			// with strings or booleans.
			return new JSONObject().put(key, value);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String _encode(String value) {
		try {
			// For example, "a b&c" encodes to "a+b%26c".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Parser<Boolean> _booleanParser(final String key) {
		return new Parser<Boolean>() {
			@Override
			Boolean parse(String body) throws JSONException {
				// A missing key or a value that is not boolean throws JSONException, which becomes
				// a status-0 error.
				return new JSONObject(body).getBoolean(key);
			}
		};
	}

	/**
	 * Stateless, so one instance is shared by both URL endpoints.
	 */
	private static final Parser<String> URL_PARSER = new Parser<String>() {
		@Override
		String parse(String body) throws JSONException {
			return new JSONObject(body).getString("url");
		}
	};

	private abstract static class Parser<T> {
		/**
		 * Runs on the worker thread. A JSONException thrown here becomes a status-0 ApiError.
		 */
		abstract T parse(String body) throws JSONException;
	}
}
