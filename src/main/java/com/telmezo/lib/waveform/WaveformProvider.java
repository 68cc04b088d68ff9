/*
 * Read side of waveform sampling, implemented by WaveformDynamicProvider.
 */
package com.telmezo.lib.waveform;

/**
 * What the player UI reads: the last waveform point sampled, null when there is none.
 */
public interface WaveformProvider {
	WaveformSource.Point getWaveformPoint();
}
