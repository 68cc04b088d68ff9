/*
 * Lists playback states. PlayerManager reports STOPPED while no service is bound.
 */
package com.telmezo.lib.audio.player;

public enum PlaybackState {
	STOPPED,
	PLAYING,
	BUFFERING
}
