/*
 * Callbacks an EpisodeMessagesAdapter user implements to act on delete, retry and ban taps on a
 * message.
 */
package com.telmezo.lib.messages;

import com.telmezo.lib.api.resources.EpisodeMessage;

public interface EpisodeMessagesAdapterListener {
	void onDeleteClick(EpisodeMessage message);
	void onRetryClick(EpisodeMessage message);
	void onBanClick(EpisodeMessage message);
}
