// Stands in for the show's API server: an in-process HTTP server (JDK com.sun.net.httpserver on 127.0.0.1) doing the
// work of the routes the app's ApiManager calls, from the seed data in stubs/server/seed.json; state lives in memory.
package com.telmezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ApiServer {

	// The port of the app's API base URL setting (http://127.0.0.1:18265/api); nothing is read from the app.
	public static final int PORT = 18265;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/api";

	private static HttpServer _server;
	private static ExecutorService _executor;
	private static JSONObject _seed;
	private static Map<Integer, JSONObject> _users;
	private static Map<String, Integer> _tokens;
	private static Set<String> _follows;	// "userId:followedUserId"
	private static Set<String> _likes;		// "userId:episodeId"
	private static Set<Integer> _banned;
	private static List<JSONObject> _messages;	// newest first
	private static List<JSONObject> _events;
	private static int _nextUserId, _nextMessageId, _nextEventId = 1;

	private static class Reply {
		int status; String type; byte[] body;
		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	public static synchronized void start() {
		if(_server != null) return;
		try {
			if(_seed == null) reset();
			_server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			_server.createContext("/api", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException { _handle(exchange); }
			});
			_executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; }
			});
			_server.setExecutor(_executor);
			_server.start();
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		if(_server == null) return;
		_server.stop(0);
		_executor.shutdownNow();
		_server = null;
	}

	/** Back to the seed: users, tokens, follows, likes, bans, messages and events are dropped (event ids keep rising). */
	public static synchronized void reset() {
		try {
			_load();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void _load() throws Exception {
		_seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		_users = new HashMap<Integer, JSONObject>();
		_tokens = new HashMap<String, Integer>();
		_follows = new HashSet<String>();
		_likes = new HashSet<String>();
		_banned = new HashSet<Integer>();
		_messages = new ArrayList<JSONObject>();
		_events = new ArrayList<JSONObject>();
		_nextUserId = _nextMessageId = 1;
		JSONArray users = _seed.getJSONArray("users"), messages = _seed.getJSONArray("messages");
		for(int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			_users.put(u.getInt("user_id"), u);
			_nextUserId = Math.max(_nextUserId, u.getInt("user_id") + 1);
		}
		for(int i = 0; i < messages.length(); i++) {
			_messages.add(messages.getJSONObject(i));
			_nextMessageId = Math.max(_nextMessageId, messages.getJSONObject(i).getInt("message_id") + 1);
		}
	}

	/** POSTs a moderation route the way the web site would, e.g. admin("/users/2/ban") -> POST {BASE_URL}/admin/users/2/ban. */
	public static void admin(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/admin" + path).openConnection();
			c.setRequestMethod("POST");
			int status = c.getResponseCode();
			c.disconnect();
			if(status != 200) throw new IllegalStateException("admin" + path + ": " + status);
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void _handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			reply = _route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/api".length()),
					query == null ? "" : "&" + query, auth == null ? "" : auth.replaceFirst("^Token ", ""),
					body.isEmpty() ? new JSONObject() : new JSONObject(body));
		} catch(Exception e) {
			reply = _error(500, e.toString());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} catch(IOException e) {
			// the client went away (e.g. a player stopped mid-stream)
		} finally {
			exchange.close();
		}
	}

	private static synchronized Reply _route(String method, String path, String query, String token, JSONObject body) throws JSONException {
		// The route's key has "#" for its numeric segment, e.g. "GET /episodes/#/messages"
		String key = method + " ";
		int id = 0;
		for(String segment : path.substring(1).split("/")) {
			if(segment.matches("\\d+")) { id = Integer.parseInt(segment); segment = "#"; }
			key += "/" + segment;
		}
		Integer me = _tokens.get(token);
		JSONObject episode = key.contains("/episodes/#") ? _episode(id) : null;
		if(key.contains("/episodes/#") && episode == null) return _error(404, "No such episode");
		if(key.contains("/users/#") && !_users.containsKey(id)) return _error(404, "No such user");
		switch(key) {
			case "GET /apps/#/data": {
				JSONObject show = new JSONObject(_seed.getJSONObject("show").toString());
				show.put("author", _user(show.getInt("author_id"), me));
				return _json(200, new JSONObject().put("application", _seed.getJSONObject("app")).put("show", show));
			}
			case "GET /shows/#/episodes": {
				JSONArray list = new JSONArray(), episodes = _seed.getJSONArray("episodes");
				for(int i = 0; i < episodes.length(); i++)
					list.put(new JSONObject(episodes.getJSONObject(i), new String[] { "episode_id", "user_id", "title", "type", "length", "live" }));
				return _json(200, list);
			}
			case "GET /episodes/#": {
				JSONObject full = new JSONObject(episode.toString());
				full.remove("preroll_length");
				full.put("author", _user(episode.getInt("user_id"), me));
				full.put("like", me != null && _likes.contains(me + ":" + id));
				return _json(200, full);
			}
			case "GET /episodes/#/preroll":
				if(episode.getInt("preroll_length") == 0) return _error(404, "This episode has no preroll");
				return _json(200, new JSONObject().put("url", BASE_URL + "/episodes/" + id + "/preroll/audio"));
			case "GET /episodes/#/stream":
				return _json(200, new JSONObject().put("url", BASE_URL + "/episodes/" + id + "/audio?offset=" + _param(query, "offset")));
			case "GET /episodes/#/audio":	// 128 kbps CBR: 16 bytes a ms
				return new Reply(200, "audio/mpeg", new byte[Math.max(0, episode.getInt("length") - _param(query, "offset")) * 16]);
			case "GET /episodes/#/preroll/audio":
				return new Reply(200, "audio/mpeg", new byte[episode.getInt("preroll_length") * 16]);
			case "POST /auth/facebook": {
				// The Facebook stand-in's access token is "fbtoken:<fbId>:<name>"
				String[] parts = body.optString("fb_token").split(":", 3);
				if(parts.length != 3 || !parts[0].equals("fbtoken")) return _error(401, "Invalid Facebook token");
				JSONArray refused = _seed.getJSONArray("refused_fb_ids");
				for(int i = 0; i < refused.length(); i++)
					if(refused.getString(i).equals(parts[1])) return _error(401, "This Facebook account may not sign in");
				Integer userId = null;
				for(JSONObject u : _users.values())
					if(u.getString("fb_user_id").equals(parts[1])) userId = u.getInt("user_id");
				if(userId == null) {
					userId = _nextUserId++;
					_users.put(userId, new JSONObject().put("user_id", userId).put("name", parts[2]).put("fb_user_id", parts[1])
							.put("verified", false).put("image_url", JSONObject.NULL));
				}
				String apiToken = UUID.randomUUID().toString();
				_tokens.put(apiToken, userId);
				return _json(200, new JSONObject().put("token", apiToken));
			}
			case "POST /admin/users/#/verify":
				_users.get(id).put("verified", true);
				return _json(200, new JSONObject());
			case "POST /admin/users/#/ban":
			case "POST /admin/users/#/unban": {
				boolean ban = key.endsWith("/ban");
				if(ban) _banned.add(id); else _banned.remove(id);
				_events.add(new JSONObject().put("event_id", _nextEventId++).put("type", ban ? "ban" : "unban").put("user_id", id));
				return _json(200, new JSONObject());
			}
		}
		switch(key) {
			case "GET /episodes/#/messages": {
				JSONArray list = new JSONArray();
				for(JSONObject m : _messages)
					if(m.getInt("episode_id") == id) list.put(_message(m));
				return _json(200, list);
			}
			case "GET /episodes/#/events": {
				JSONArray list = new JSONArray();
				for(JSONObject e : _events)
					if(e.getInt("event_id") > _param(query, "since"))
						list.put(new JSONObject().put("event_id", e.getInt("event_id")).put("type", e.getString("type")).put("user", _user(e.getInt("user_id"), me)));
				return _json(200, list);
			}
		}
		if(me == null) return _error(401, "Please sign in");
		switch(key) {
			case "GET /users/me":
				return _json(200, _user(me, me));
			case "POST /users/#/follow":
				if(body.getBoolean("following")) _follows.add(me + ":" + id); else _follows.remove(me + ":" + id);
				return _json(200, new JSONObject().put("following", body.getBoolean("following")));
			case "POST /episodes/#/like":
				if(body.getBoolean("like")) _likes.add(me + ":" + id); else _likes.remove(me + ":" + id);
				return _json(200, new JSONObject().put("like", body.getBoolean("like")));
			case "POST /episodes/#/messages": {
				if(_banned.contains(me)) return _error(401, "You are banned from this chat");
				JSONObject m = new JSONObject().put("message_id", _nextMessageId++).put("episode_id", id).put("author_id", me)
						.put("text", body.getString("text")).put("created_at", System.currentTimeMillis());
				_messages.add(0, m);
				return _json(201, _message(m));
			}
			case "DELETE /messages/#":
				for(Iterator<JSONObject> it = _messages.iterator(); it.hasNext(); ) {
					JSONObject m = it.next();
					if(m.getInt("message_id") != id) continue;
					if(m.getInt("author_id") != me && _episode(m.getInt("episode_id")).getInt("user_id") != me)
						return _error(403, "You may not delete this message");
					it.remove();
					return _json(200, new JSONObject());
				}
				return _error(404, "No such message");
		}
		return _error(404, "No such route: " + key);
	}

	private static JSONObject _episode(int id) throws JSONException {
		JSONArray episodes = _seed.getJSONArray("episodes");
		for(int i = 0; i < episodes.length(); i++)
			if(episodes.getJSONObject(i).getInt("episode_id") == id) return episodes.getJSONObject(i);
		return null;
	}

	private static JSONObject _user(int userId, Integer me) throws JSONException {
		return new JSONObject(_users.get(userId).toString()).put("is_fan", me != null && _follows.contains(me + ":" + userId));
	}

	private static JSONObject _message(JSONObject m) throws JSONException {
		JSONObject author = _users.get(m.getInt("author_id"));
		return new JSONObject(m.toString()).put("author_name", author.getString("name")).put("author_image_url", author.get("image_url"));
	}

	private static int _param(String query, String name) {
		int start = query.indexOf("&" + name + "=");
		if(start < 0) return 0;
		String value = query.substring(start + name.length() + 2);
		return Integer.parseInt(value.contains("&") ? value.substring(0, value.indexOf('&')) : value);
	}

	private static Reply _json(int status, Object json) {
		return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply _error(int status, String message) {
		return new Reply(status, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
	}
}
