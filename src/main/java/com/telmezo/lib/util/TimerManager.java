/*
 * Owns two named java.util.Timer threads shared by the app; as daemon threads they do not keep the
 * process alive, and each runs its tasks one at a time.
 */
package com.telmezo.lib.util;

import java.util.Timer;

/**
 * Two shared daemon timers: the Turk timer (player position polling) and the Swiss timer
 * (waveform sampling).
 */
public class TimerManager {
	private final Timer _turkTimer = new Timer("turk", true);
	private final Timer _swissTimer = new Timer("swiss", true);

	public Timer getTurkTimer() { return _turkTimer; }

	public Timer getSwissTimer() { return _swissTimer; }
}
