/*
 * Receives each state change of an AudioPlayer together with the player that made it.
 */
package com.telmezo.lib.audio.player;

public interface AudioPlayerListener {
	void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state);
}
