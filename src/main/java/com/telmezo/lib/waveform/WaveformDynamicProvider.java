/*
 * start cancels any earlier sampling and schedules the source to be read every 100 ms on the given
 * timer; getWaveformPoint returns the latest read from any thread.
 */
package com.telmezo.lib.waveform;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples a waveform source on a timer between start and stop, and keeps the last point.
 */
public class WaveformDynamicProvider implements WaveformProvider {
	private final Timer _timer;
	private TimerTask _task;
	/**
	 * volatile because the timer thread writes it while other threads read it.
	 */
	private volatile WaveformSource.Point _point;

	public WaveformDynamicProvider(Timer timer) {
		_timer = timer;
	}

	public void start(final WaveformSource source) {
		stop();

		_task = new TimerTask() {
			@Override
			public void run() {
				_point = source.getWaveformPoint();
			}
		};
		_timer.scheduleAtFixedRate(_task, 0, 100L);
	}

	public void stop() {
		if(_task != null) {
			_task.cancel();
			_task = null;
		}
		// Cleared so readers get null rather than an old level once sampling stops.
		_point = null;
	}

	@Override
	public WaveformSource.Point getWaveformPoint() {
		return _point;
	}
}
