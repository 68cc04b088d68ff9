/*
 * Audio level source that WaveformDynamicProvider polls; Point is an immutable holder of one float
 * level.
 */
package com.telmezo.lib.waveform;

/**
 * Something that can tell the current level of the audio it plays.
 */
public interface WaveformSource {
	/**
	 * The current waveform point, null when there is none.
	 */
	Point getWaveformPoint();

	public static class Point {
		private final float _level;

		public Point(float level) {
			_level = level;
		}

		/**
		 * Peak level of the sampled waveform, from 0 (silence) to 1.
		 */
		public float getLevel() {
			return _level;
		}
	}
}
