// Stands in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer (player, Factory, Listener, STATE_*). No audio is
// decoded: prepare reads the whole stream on a background thread and takes it as 128 kbps CBR (16 bytes a ms) for its
// duration; the position then advances with SystemClock while playWhenReady, and STATE_ENDED is posted at the duration.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class ExoPlayer {
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPlayWhenReadyCommitted();
		void onPlayerError(ExoPlaybackException error);
	}

	public static final class Factory {
		/**
		 * rendererCount is ignored here, while ExoPlayer r1 builds the player for that many
		 * renderers.
		 */
		public static ExoPlayer newInstance(int rendererCount) {
			return new ExoPlayer();
		}
	}

	private static int _nextAudioSessionId = 1;

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArraySet<Listener> _listeners = new CopyOnWriteArraySet<Listener>();
	private final Runnable _ender = new Runnable() {
		@Override
		public void run() {
			_freeze();
			_state = STATE_ENDED;
			for(Listener listener : _listeners) listener.onPlayerStateChanged(_playWhenReady, STATE_ENDED);
		}
	};
	private int _state = STATE_IDLE;
	private boolean _playWhenReady;
	private long _durationMs, _positionMs, _runningSinceMs = -1;

	private ExoPlayer() {
	}

	public void addListener(Listener listener) { _listeners.add(listener); }

	public void removeListener(Listener listener) { _listeners.remove(listener); }

	/**
	 * Listeners hear nothing of this call here, and onPlayWhenReadyCommitted is never called,
	 * unlike ExoPlayer r1.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		_playWhenReady = playWhenReady;
		if(_state == STATE_READY && playWhenReady) _run();
		else _freeze();
	}

	/**
	 * Takes one renderer, where ExoPlayer r1 takes several; STATE_PREPARING is set but never
	 * reported, and STATE_BUFFERING never occurs.
	 */
	public void prepare(final MediaCodecAudioTrackRenderer renderer) {
		_state = STATE_PREPARING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final long bytes = renderer.source.load();
					_handler.post(new Runnable() {
						@Override
						public void run() {
							if(_state != STATE_PREPARING) return;
							_durationMs = bytes / 16;
							renderer.onAudioSessionId(_nextAudioSessionId++);
							_state = STATE_READY;
							if(_playWhenReady) _run();
							for(Listener listener : _listeners) listener.onPlayerStateChanged(_playWhenReady, STATE_READY);
						}
					});
				} catch(final IOException e) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							if(_state != STATE_PREPARING) return;
							_state = STATE_IDLE;
							for(Listener listener : _listeners) listener.onPlayerError(new ExoPlaybackException(e));
						}
					});
				}
			}
		}).start();
	}

	public long getCurrentPosition() {
		long position = _positionMs + (_runningSinceMs < 0 ? 0 : SystemClock.uptimeMillis() - _runningSinceMs);
		return Math.min(position, _durationMs);
	}

	/**
	 * Listeners are not told of STATE_IDLE here, unlike ExoPlayer r1.
	 */
	public void stop() {
		_freeze();
		_state = STATE_IDLE;
	}

	public void release() {
		stop();
		_listeners.clear();
	}

	private void _run() {
		if(_runningSinceMs < 0) {
			_runningSinceMs = SystemClock.uptimeMillis();
			_handler.postDelayed(_ender, _durationMs - _positionMs);
		}
	}

	private void _freeze() {
		_positionMs = getCurrentPosition();
		_runningSinceMs = -1;
		_handler.removeCallbacks(_ender);
	}
}
