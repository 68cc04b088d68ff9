// Stands in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer: no decoder or audio track, it
// only hands ExoPlayer its sample source and takes the audio session id through the overridable onAudioSessionId.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {
	final ExtractorSampleSource source;

	// The DRM session manager, event listener and audio capabilities are unused here (callers pass null)
	public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, Object drmSessionManager, boolean playClearSamplesWithoutKeys,
			Handler eventHandler, Object eventListener, Object audioCapabilities, int streamType) {
		this.source = source;
	}

	protected void onAudioSessionId(int audioSessionId) {
	}
}
