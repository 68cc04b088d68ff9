/*
 * Declares a player for one stream that reports each state change to one listener. play only takes
 * effect once prepare has led to READY_TO_PLAY, and the position and waveform level are read while
 * it plays.
 */
package com.telmezo.lib.audio.player;

import com.telmezo.lib.waveform.WaveformSource;

/**
 * A player of one stream. It goes from IDLE to PREPARING and READY_TO_PLAY, and back to IDLE on
 * release().
 */
public interface AudioPlayer {
	public enum State {
		IDLE,
		PREPARING,
		READY_TO_PLAY,
		PLAYING,
		BUFFERING,
		STOPPED,
		ENDED,
		ERROR
	}

	void setListener(AudioPlayerListener listener);
	void prepare();
	void play();
	void stop();
	void release();
	int getCurrentPosition();
	WaveformSource.Point getWaveformPoint();
	State getState();
}
