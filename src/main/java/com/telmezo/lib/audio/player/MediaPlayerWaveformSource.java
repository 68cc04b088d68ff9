/*
 * Turns a Visualizer's captured waveform into a single level between 0 and 1. The constructor
 * configures and enables the visualizer and the optional equalizer. getWaveformPoint can then be
 * polled repeatedly, and release must come last because it frees both effects. Both methods are
 * synchronized, so a capture cannot overlap a release.
 */
package com.telmezo.lib.audio.player;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import com.telmezo.lib.waveform.WaveformSource;

/**
 * Reads the waveform of an audio session through a Visualizer. The Equalizer, when given, is
 * enabled on the same session and released with it.
 */
public class MediaPlayerWaveformSource implements WaveformSource {
	/**
	 * Capture size in bytes, which Visualizer requires to lie within its supported range. The same
	 * buffer is reused for every capture.
	 */
	private static final int CAPTURE_SIZE = 128;

	private final Visualizer _visualizer;
	private final Equalizer _equalizer;
	private final byte[] _waveform;

	public MediaPlayerWaveformSource(Visualizer visualizer, Equalizer equalizer) {
		_visualizer = visualizer;
		_equalizer = equalizer;
		_waveform = new byte[CAPTURE_SIZE];

		_visualizer.setCaptureSize(CAPTURE_SIZE);
		_visualizer.setEnabled(true);
		if(_equalizer != null)
			_equalizer.setEnabled(true);
	}

	@Override
	public synchronized Point getWaveformPoint() {
		// A failed capture yields null rather than a stale level from the previous buffer.
		if(_visualizer.getWaveForm(_waveform) != Visualizer.SUCCESS)
			return null;

		// Unsigned 8-bit samples centred on 128: the level is the peak distance from silence
		int peak = 0;
		for(byte sample : _waveform) {
			peak = Math.max(peak, Math.abs((sample & 0xFF) - 128));
		}
		// Example: a sample byte 0xC0 gives |192-128| = 64, so the level is 0.5. A byte 0x00 gives
		// 128, which divides to exactly 1. The min only guards that bound.
		return new Point(Math.min(1f, peak / 128f));
	}

	public synchronized void release() {
		_visualizer.setEnabled(false);
		_visualizer.release();
		if(_equalizer != null)
			_equalizer.release();
	}
}
