/*
 * Represents a chat message that is either parsed from the server or composed locally, plus a
 * client-side metadata map the UI reads. The JSON constructor marks a message as already sent. The
 * local constructor marks it SENDING and leaves the id at 0 until setMessageId and setCreatedAt
 * copy the server's values after a successful send.
 */
package com.telmezo.lib.api.resources;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A chat message of an episode. The metadata map is client side only (send/delete "status",
 * "actionsVisible", ...); every message carries a status.
 */
public class EpisodeMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Values stored under the "status" metadata key. The first three follow a send, the last three
	 * a delete.
	 */
	public static enum Status {
		SENDING,
		SEND_SUCCESS,
		SEND_FAILURE,
		DELETING,
		DELETE_SUCCESS,
		DELETE_FAILURE
	}

	private int _messageId;
	private final int _episodeId;
	private final int _authorId;
	private final String _authorFullname;
	private final String _authorImageUrl;
	private final String _text;
	private Date _createdAt;
	private final Map<String, Object> _metadata = new HashMap<String, Object>();

	public EpisodeMessage(JSONObject json) {
		_messageId = json.optInt("message_id");
		_episodeId = json.optInt("episode_id");
		_authorId = json.optInt("author_id");
		_authorFullname = json.optString("author_name", null);
		// org.json's isNull is true both for a missing key and for an explicit JSON null, and
		// either case gives null here.
		_authorImageUrl = json.isNull("author_image_url") ? null : json.optString("author_image_url", null);
		_text = json.optString("text", null);
		// created_at is read as epoch milliseconds. A missing value gives 0, which is the epoch
		// itself.
		_createdAt = new Date(json.optLong("created_at"));
		_metadata.put("status", Status.SEND_SUCCESS);
	}

	/**
	 * A new message of the given author, not sent yet.
	 */
	public EpisodeMessage(int episodeId, User author, String text) {
		_episodeId = episodeId;
		_authorId = author.getUserId();
		_authorFullname = author.getName();
		// A locally composed message has no image URL, so readers of getAuthorImageUrl must accept
		// null.
		_authorImageUrl = null;
		_text = text;
		// The local clock stands in for the send time until the server's time replaces it after a
		// successful send.
		_createdAt = new Date();
		_metadata.put("status", Status.SENDING);
	}

	public int getMessageId() { return _messageId; }

	public void setMessageId(int messageId) { _messageId = messageId; }

	public int getEpisodeId() { return _episodeId; }

	public int getAuthorId() { return _authorId; }

	public String getAuthorFullname() { return _authorFullname; }

	public String getAuthorImageUrl() { return _authorImageUrl; }

	public String getText() { return _text; }

	public Date getCreatedAt() { return _createdAt; }

	public void setCreatedAt(Date createdAt) { _createdAt = createdAt; }

	public <T> T getMetadata(String key, Class<T> type) {
		// An absent key gives null. A stored value of another type makes type.cast throw
		// ClassCastException.
		return type.cast(_metadata.get(key));
	}

	public <T> T getMetadata(String key, Class<T> type, T defaultValue) {
		// containsKey decides here, so a key stored with a null value returns null, not the
		// default.
		return _metadata.containsKey(key) ? type.cast(_metadata.get(key)) : defaultValue;
	}

	public void setMetadata(String key, Object value) {
		_metadata.put(key, value);
	}
}
