/*
 * Carries out the signed-in user's chat and like actions through ApiManager and reports each stage
 * on the EventBus. Sending and deleting first set the message's status metadata and post a SENDING
 * event. On the API's answer they update that same message object and post SUCCESS or FAILURE, so
 * subscribers can update the message in place. Liking posts an event only on success, and failures
 * are only logged.
 */
package com.telmezo.lib.episode;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Episode actions of the signed-in user: chat messages (send, retry, delete) and likes. Results
 * arrive on the main looper and are posted on the bus.
 */
public class EpisodeManager {
	private final EventBus _eventBus;
	private final ApiManager _api;
	private final UserManager _userManager;
	private final Logger _logger;

	public EpisodeManager(EventBus eventBus, ApiManager api, UserManager userManager) {
		_eventBus = eventBus;
		_api = api;
		_userManager = userManager;
		_logger = LoggerFactory.getLogger(EpisodeManager.class);
	}

	/**
	 * A new message of the signed-in user. The message keeps its episode and text, which is all a
	 * retry needs; the server decides who may moderate, so canModify is not sent.
	 */
	public void sendMessage(int episodeId, String text, boolean canModify) {
		// The new message starts with id 0 and a local timestamp, and a successful send fills in
		// both.
		sendMessage(new EpisodeMessage(episodeId, _userManager.getUser(), text));
	}

	/**
	 * Also serves a retry of a failed message: the status is reset to SENDING and the same object
	 * is sent again, so subscribers can match it by identity.
	 */
	public void sendMessage(final EpisodeMessage message) {
		message.setMetadata("status", EpisodeMessage.Status.SENDING);
		// Posted before the request, so subscribers can show the message as pending before any
		// answer comes back.
		_eventBus.post(new EpisodeMessageSendStateChangeEvent(EpisodeMessageSendStateChangeEvent.State.SENDING, message, null));

		_api
			.sendEpisodeMessage(message.getEpisodeId(), message.getText())
			.notify(new ApiCallbackBase<EpisodeMessage>() {
				@Override
				public void onSuccess(EpisodeMessage sent) {
					// Only the id and the time are copied from the server's copy. The local text
					// and author stay, and the object that subscribers already hold is the one
					// updated.
					message.setMessageId(sent.getMessageId());
					message.setCreatedAt(sent.getCreatedAt());
					message.setMetadata("status", EpisodeMessage.Status.SEND_SUCCESS);
					_eventBus.post(new EpisodeMessageSendStateChangeEvent(EpisodeMessageSendStateChangeEvent.State.SUCCESS, message, null));
				}

				@Override
				public void onFailure(ApiError error) {
					_logger.warn("message not sent: " + error.getMessage());
					message.setMetadata("status", EpisodeMessage.Status.SEND_FAILURE);
					_eventBus.post(new EpisodeMessageSendStateChangeEvent(EpisodeMessageSendStateChangeEvent.State.FAILURE, message, error));
				}
			});
	}

	public void deleteMessage(final EpisodeMessage message) {
		message.setMetadata("status", EpisodeMessage.Status.DELETING);
		_eventBus.post(new EpisodeMessageDeleteStateChangeEvent(EpisodeMessageDeleteStateChangeEvent.State.SENDING, message));

		_api
			.deleteEpisodeMessage(message.getMessageId())
			.notify(new ApiCallbackBase<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					message.setMetadata("status", EpisodeMessage.Status.DELETE_SUCCESS);
					_eventBus.post(new EpisodeMessageDeleteStateChangeEvent(EpisodeMessageDeleteStateChangeEvent.State.SUCCESS, message));
				}

				@Override
				public void onFailure(ApiError error) {
					_logger.warn("message not deleted: " + error.getMessage());
					message.setMetadata("status", EpisodeMessage.Status.DELETE_FAILURE);
					_eventBus.post(new EpisodeMessageDeleteStateChangeEvent(EpisodeMessageDeleteStateChangeEvent.State.FAILURE, message));
				}
			});
	}

	public void setLike(final int episodeId, boolean like) {
		// No event is posted before the request. The like change is announced only once the API
		// confirms it.
		_api
			.setLike(episodeId, like)
			.notify(new ApiCallbackBase<Boolean>() {
				@Override
				public void onSuccess(Boolean like) {
					// This like is the API's returned value, which shadows the method's like
					// parameter, so the event carries the confirmed state rather than the
					// requested one.
					_eventBus.post(new EpisodeLikeChangeEvent(episodeId, like));
				}

				@Override
				public void onFailure(ApiError error) {
					// No event is posted on failure, so subscribers hear nothing of the failed
					// change.
					_logger.warn("like not changed: " + error.getMessage());
				}
			});
	}
}
