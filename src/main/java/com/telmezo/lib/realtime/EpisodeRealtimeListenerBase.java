/*
 * No-op base, so listeners override only the events they need; EpisodeRealtimeManager calls these
 * for ban and unban events.
 */
package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.User;

/**
 * Realtime events of an episode, on the main looper. Override what you need.
 */
public class EpisodeRealtimeListenerBase {
	public void onUserBanned(User user) {}

	public void onUserSbanned(User user) {}
}
