/*
 * Scans the effects the device reports through AudioEffect.queryEffects and returns true only if
 * none of them has the equalizer type.
 */
package com.telmezo.lib.util;

import android.media.audiofx.AudioEffect;

public class DetectionUtil {
	/**
	 * True when the device offers no equalizer effect, so none should be attached to a session.
	 */
	public static boolean isEqualizerBuggy() {
		for(AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
			if(AudioEffect.EFFECT_TYPE_EQUALIZER.equals(descriptor.type))
				return false;
		}
		return true;
	}
}
