/*
 * Receives the new state each time a StreamingPlayer changes state.
 */
package com.telmezo.lib.audio.player;

public interface StreamingPlayerListener {
	void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State newState);
}
