// Stands in for ExoPlayer r1's com.google.android.exoplayer.ExoPlaybackException: the error a player reports.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
	public ExoPlaybackException(Throwable cause) {
		super(cause);
	}
}
