/*
 * Streams one audio URL through an ExoPlayer with a single audio renderer and maps ExoPlayer's
 * playback states onto this class's own State values. Each change is reported to the registered
 * listener. prepare() only works from IDLE; play() and stop() act only in the states they check,
 * and release() returns the player to IDLE. When waveforms are enabled, a waveform source is built
 * once the renderer reports its audio session id, and getWaveformPoint() reads from it.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.telmezo.lib.util.DetectionUtil;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExoAudioPlayer implements AudioPlayer {
	
	private final Context _context;
	private final String _streamUrl;
	private final Logger _logger;
	private State _state;
	private final boolean _waveformEnabled;
	private final String _userAgent;
	private final Handler _mainHandler;
	private PlayerListener _playerListener;
	private ExoPlayer _player;
	private WaveformSource _waveformSource;
	private AudioPlayerListener _listener;
	
	public ExoAudioPlayer(Context context, String url, boolean waveformEnabled, String userAgent) {
		_context = context;
		_streamUrl = url;
		_logger = LoggerFactory.getLogger(ExoAudioPlayer.class);
		_state = State.IDLE;
		_waveformEnabled = waveformEnabled;
		_userAgent = userAgent;
		_mainHandler = new Handler(Looper.getMainLooper());
		_playerListener = new PlayerListener();
	}
	
	@Override
	public void setListener(AudioPlayerListener listener) {
		_listener = listener;
	}
	
	@Override
	public void release() {
		// Nothing to free in IDLE. Any other state was reached through prepare(), which created
		// _player. The listener is cleared first, so the final IDLE change is not reported.
		if(_state != State.IDLE) {
			// Release resources
			_listener = null;

			// Only MediaPlayerWaveformSource is given an explicit release here; other source types
			// are just dropped with the player.
			if(_waveformSource != null && _waveformSource instanceof MediaPlayerWaveformSource) {
				((MediaPlayerWaveformSource)_waveformSource).release();
				_waveformSource = null;
	        }
			
			// Detaching before stop keeps ExoPlayer callbacks from changing _state while the
			// player is being torn down.
			_player.removeListener(_playerListener);
			_player.stop();
			_player.release();
			_player = null;
			_setState(State.IDLE);
		}
	}
	
	@Override
	public void prepare() {
		if(_state != State.IDLE) 
			return;
		
		_setState(State.PREPARING);
		
	    // Extract stream capabilities
		int rendererCount = 1;
		// A 1048576-byte total buffer in 65536-byte allocator segments, which is 16 segments.
		int bufferSize = 1048576;
		Uri uri = Uri.parse(_streamUrl);
	    DataSource dataSource = new DefaultUriDataSource(_context, null, _userAgent, true);
		ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, new DefaultAllocator(65536), bufferSize);
	    
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
	        sampleSource, null, true, _mainHandler, null, null, AudioManager.STREAM_MUSIC
	    ) {
			@Override
	        protected void onAudioSessionId(int sessionId) {
				// Runs when the renderer reports its audio session, replacing the null set before
				// prepare. With waveforms disabled it stays null.
				_waveformSource = _waveformEnabled ? _createWaveformSource(sessionId) : null;
	        }
	    };
		
	    // Prepare player
		_player = ExoPlayer.Factory.newInstance(rendererCount);
	    // Keeping playWhenReady false makes the first STATE_READY map to READY_TO_PLAY without
	    // starting audio. play() turns it on later.
	    _player.setPlayWhenReady(false);
		_player.addListener(_playerListener);
		_waveformSource = null;
		_player.prepare(audioRenderer);
	}
	
	@Override
	public void play() {
		if(getState() != State.READY_TO_PLAY && getState() != State.STOPPED && getState() != State.ENDED) 
			return;
		
		// PLAYING is set before playWhenReady so the listener's BUFFERING and READY mapping
		// already sees PLAYING.
		_setState(State.PLAYING);
		_player.setPlayWhenReady(true);
	}
	
	@Override
	public void stop() {
		if(getState() != State.PLAYING && getState() != State.BUFFERING) 
			return;
		
		_player.stop();
		_setState(State.STOPPED);
	}

	@Override
	public int getCurrentPosition() {
		// IDLE, PREPARING and READY_TO_PLAY report 0. The other states read the player's position
		// in milliseconds, cast from long to int.
		int currentPosition = 0;
		
		switch(getState()) {
			case PLAYING:
			case BUFFERING:
			case STOPPED:
			case ERROR:
			case ENDED:
				currentPosition = (int) _player.getCurrentPosition();
				break;
		}
		
		return currentPosition;
	}
	
	@Override
	public WaveformSource.Point getWaveformPoint() {
		// Local copies make the null check, the state check and the call all use the same values.
		WaveformSource waveformSource = _waveformSource;
		State state  = _state;
		
		if(waveformSource != null && (state == State.PLAYING || state == State.BUFFERING)) {
			return waveformSource.getWaveformPoint();
		} else {
			return null;
		}
	}
	
	@Override
	public State getState() {
		return _state;
	}

	private void _setState(State state) {
		if(_state != state) {
			// Logging and the listener call happen only on a real change, so repeated callbacks
			// with the same state are ignored.
			_logger.info(String.format("Changed state from %s to %s (stream url: %s)", _state, state, _streamUrl));
			
			_state = state;
			
			if(_listener != null)
				_listener.onAudioPlayerStateChange(this, state);
		}
	}
	
	/**
	 * A Visualizer is required and an Equalizer is optional. If the Visualizer cannot be created,
	 * any Equalizer made is released and null is returned, so no waveform is produced.
	 */
	protected WaveformSource _createWaveformSource(int sessionId) {
		Visualizer visualizer = null;
		Equalizer equalizer = null;
		
		// Instance an equalizer attached to the audio session
		if(!DetectionUtil.isEqualizerBuggy()) {
			try {
				equalizer = new Equalizer(0, sessionId);
			} catch (Throwable e) {
				_logger.warn("Unable to instance Equalizer: " + e.getMessage(), e);
			}
		}
		
		// Instance a visualizer attached to the audio session
		try {
			visualizer = new Visualizer(sessionId);
		} catch (Throwable e) {
			_logger.warn("Unable to instance Visualizer: " + e.getMessage(), e);
		}
		
		if(visualizer != null) {
			return new MediaPlayerWaveformSource(visualizer, equalizer);
		} else {
			if(equalizer != null)
				equalizer.release();
			return null;
		}
	}
	
	private class PlayerListener implements ExoPlayer.Listener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // BUFFERING only counts while PLAYING. READY either finishes PREPARING or ends a
            // buffering stall back to PLAYING. ENDED applies from any state, and other codes are
            // only logged.
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                	if(_state == State.PLAYING)
                		_setState(State.BUFFERING);
                	
                	break;
                case ExoPlayer.STATE_ENDED:
                	_setState(State.ENDED);
                	break;
                case ExoPlayer.STATE_READY:
                	if(_state == State.PREPARING)
                    	_setState(State.READY_TO_PLAY);
                	else if(_state == State.BUFFERING)
                		_setState(State.PLAYING);
                	
                	break;
                default:
                	_logger.debug("onPlayerStateChanged: " + playbackState);
                	break;
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        	_logger.error(String.format("Playback error: %s, (stream url: %s)", error.getMessage(), _streamUrl));
        	_setState(State.ERROR);
        }
    }
}
