/*
 * Drives an Android MediaPlayer through the AudioPlayer states and reports each change to the
 * listener. prepare builds the media player and starts asynchronous preparation. The inner
 * PlayerListener then moves the state to READY_TO_PLAY, ENDED or ERROR and switches BUFFERING on
 * and off. play and stop check the current state and ignore calls made in the wrong state, and
 * release frees the effects and the media player and returns to IDLE.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;

import com.telmezo.lib.util.DetectionUtil;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Wraps an android.media.MediaPlayer behind the AudioPlayer contract, with the same states as
 * ExoAudioPlayer. Stopping pauses the media player, so a later play() resumes it.
 */
public class NativeAudioPlayer implements AudioPlayer {

	private final Context _context;
	private final String _streamUrl;
	private final boolean _waveformEnabled;
	private final Logger _logger;
	/**
	 * Changed only through _setState, so the listener hears each transition exactly once.
	 */
	private State _state;
	private MediaPlayer _player;
	/**
	 * Created only after preparation and only when the waveform is enabled. It is null otherwise,
	 * or when the effects could not be created.
	 */
	private WaveformSource _waveformSource;
	private AudioPlayerListener _listener;

	public NativeAudioPlayer(Context context, String url, boolean waveformEnabled) {
		_context = context;
		_streamUrl = url;
		_waveformEnabled = waveformEnabled;
		_logger = LoggerFactory.getLogger(NativeAudioPlayer.class);
		_state = State.IDLE;
	}

	@Override
	public void setListener(AudioPlayerListener listener) {
		_listener = listener;
	}

	@Override
	public void prepare() {
		// Runs only from IDLE, so repeated prepare calls are ignored. After release, the player
		// can be prepared again from scratch.
		if(_state != State.IDLE)
			return;

		// Set before the media player exists, so a listener sees PREPARING even when opening the
		// stream fails and ERROR follows at once.
		_setState(State.PREPARING);

		// One listener object handles the prepared, completion, error and info callbacks, and all
		// of them feed _setState.
		PlayerListener playerListener = new PlayerListener();
		_player = new MediaPlayer();
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setOnPreparedListener(playerListener);
		_player.setOnCompletionListener(playerListener);
		_player.setOnErrorListener(playerListener);
		_player.setOnInfoListener(playerListener);

		try {
			_player.setDataSource(_context, Uri.parse(_streamUrl));
			_player.prepareAsync();
		} catch (IOException e) {
			_logger.error(String.format("Unable to open stream: %s (stream url: %s)", e.getMessage(), _streamUrl));
			_setState(State.ERROR);
		}
	}

	@Override
	public void play() {
		// READY_TO_PLAY starts from the beginning, STOPPED resumes from the paused position, and
		// ENDED plays again. Every other state is ignored.
		if(_state != State.READY_TO_PLAY && _state != State.STOPPED && _state != State.ENDED)
			return;

		// The state is set before start(), so listeners already see PLAYING when audio begins.
		_setState(State.PLAYING);
		_player.start();
	}

	@Override
	public void stop() {
		if(_state != State.PLAYING && _state != State.BUFFERING)
			return;

		// Pause is used instead of MediaPlayer.stop, which would require another prepare before
		// start. Pausing lets play() resume directly.
		_player.pause();
		_setState(State.STOPPED);
	}

	@Override
	public void release() {
		// Works from any non-IDLE state, ERROR included. The listener is cleared first, so the
		// final change to IDLE is not reported to it.
		if(_state != State.IDLE) {
			_listener = null;

			// Only a MediaPlayerWaveformSource owns effects that need freeing. Any other source is
			// simply dropped.
			if(_waveformSource instanceof MediaPlayerWaveformSource)
				((MediaPlayerWaveformSource) _waveformSource).release();
			_waveformSource = null;

			_player.release();
			_player = null;
			_setState(State.IDLE);
		}
	}

	@Override
	public int getCurrentPosition() {
		// Only states reached after play() query the media player, giving milliseconds. IDLE,
		// PREPARING, READY_TO_PLAY and ERROR give 0.
		switch(_state) {
			case PLAYING:
			case BUFFERING:
			case STOPPED:
			case ENDED:
				return _player.getCurrentPosition();
			default:
				return 0;
		}
	}

	@Override
	public WaveformSource.Point getWaveformPoint() {
		// Both fields are copied to locals, so the null check and the call use the same values
		// even if release clears them in between.
		WaveformSource waveformSource = _waveformSource;
		State state = _state;

		return (waveformSource != null && (state == State.PLAYING || state == State.BUFFERING)) ? waveformSource.getWaveformPoint() : null;
	}

	@Override
	public State getState() {
		return _state;
	}

	private void _setState(State state) {
		// Setting the state it already has does nothing, so listeners receive only real changes.
		if(_state != state) {
			_logger.info(String.format("Changed state from %s to %s (stream url: %s)", _state, state, _streamUrl));

			_state = state;

			if(_listener != null)
				_listener.onAudioPlayerStateChange(this, state);
		}
	}

	/**
	 * Protected, so a subclass can override it. The equalizer is skipped where DetectionUtil flags
	 * it. Any Throwable, including a failure to create the Visualizer, gives null, and playback
	 * continues without a waveform.
	 */
	protected WaveformSource _createWaveformSource(int sessionId) {
		Equalizer equalizer = null;
		try {
			equalizer = DetectionUtil.isEqualizerBuggy() ? null : new Equalizer(0, sessionId);
			return new MediaPlayerWaveformSource(new Visualizer(sessionId), equalizer);
		} catch (Throwable e) {
			_logger.warn("Unable to instance the waveform source: " + e.getMessage(), e);
			// The equalizer may already exist when the Visualizer fails, so it is released here
			// instead of holding the effect.
			if(equalizer != null)
				equalizer.release();
			return null;
		}
	}

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The audio session id is usable only once preparation has finished, which is why the
			// effects are created here and not in prepare.
			if(_waveformEnabled)
				_waveformSource = _createWaveformSource(mp.getAudioSessionId());

			_setState(State.READY_TO_PLAY);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			_setState(State.ENDED);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			_logger.error(String.format("Playback error: %d/%d, (stream url: %s)", what, extra, _streamUrl));
			_setState(State.ERROR);
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Buffering is tracked only while PLAYING, so a buffering notice during a pause leaves
			// STOPPED unchanged. Returning false leaves the info unhandled.
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START && _state == State.PLAYING)
				_setState(State.BUFFERING);
			else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END && _state == State.BUFFERING)
				_setState(State.PLAYING);

			return false;
		}
	}
}
