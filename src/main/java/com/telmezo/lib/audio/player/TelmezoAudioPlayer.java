/*
 * Wraps one stream, either an episode's preroll or its content, as an AudioPlayer that first asks
 * ApiManager for the stream URL and then drives a platform player built from it. prepare() moves
 * IDLE to PREPARING and starts the request. On success, an inner player is created and prepared,
 * and NativePlayerListener mirrors its state changes to this object's listener. play() and stop()
 * only reach the inner player once it exists, and release() aborts the pending request, frees the
 * inner player and returns to IDLE.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;
import android.os.Build;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmezoAudioPlayer implements AudioPlayer
{
    public enum Type {
        PREROLL,
        EPISODE
    }

    private final Type _type;
    private final Context _context;
    private final ApiManager _apiManager;
    private final int _episodeId;
    private final boolean _waveformEnabled;
    private final String _userAgent;
    private final String _referrer;
    /**
     * Start position sent with the content URL request; the PREROLL request does not use it.
     */
    private final int _offset;

    private State _state;
    private AudioPlayerListener _listener;
    protected AudioPlayer _audioPlayer;
    private final Logger _logger;
    /**
     * Pending URL request; it is cleared by onDone or by release().
     */
    protected ApiFuture<String> _future;

    public TelmezoAudioPlayer(Context context, Type type, ApiManager apiManager, int episodeId, int offset, boolean waveformEnabled, String userAgent, String referrer)
    {
        _context = context;
        _type = type;
        _apiManager = apiManager;
        _episodeId = episodeId;
        _waveformEnabled = waveformEnabled;
        _userAgent = userAgent;
        _referrer = referrer;
        _offset = offset;

        _state = State.IDLE;
        _listener = null;
        _audioPlayer = null;
        _logger = LoggerFactory.getLogger(TelmezoAudioPlayer.class);
        _future = null;
    }

    public void setListener(AudioPlayerListener listener)
    {
        _listener = listener;
    }

    public void prepare()
    {
        // Only an IDLE player starts a request, so a second prepare() before release() is ignored;
        // after release() the player can be prepared again.
        if (_state == State.IDLE) {
            _setState(State.PREPARING);

            // Get the stream URL
            switch (_type) {
                case PREROLL:
                    _future = _apiManager.getEpisodePrerollUrl(_episodeId);
                    break;
                case EPISODE:
                    _future = _apiManager.getEpisodeShoutcastStreamingUrl(_episodeId, _offset, _referrer);
                    break;
                default:
                    _setState(State.ERROR);
                    return;
            }

            // Register callbacks
            _future.notify(new ApiCallbackMainThread<String>(new ApiCallbackBase<String>() {

                @Override
                public void onSuccess(String result) {
                    _onGetStreamUrlSuccess(result);
                }

                @Override
                public void onFailure(ApiError error) {
                    _onGetStreamUrlFailure(error);
                }

                @Override
                public void onDone() {
                    _onGetStreamUrlDone();
                }

            }));
        }
    }

    public void play()
    {
        // Before the URL arrives there is no inner player, so play() and stop() are ignored at
        // that stage.
        if (_audioPlayer != null) {
            _audioPlayer.play();
        }
    }

    public void stop()
    {
        if (_audioPlayer != null) {
            _audioPlayer.stop();
        }
    }

    public void release()
    {
        // A player that was never prepared, or is already released, is left alone.
        if (_state != State.IDLE) {
            // Remove listener to avoid to get state update
            _listener = null;

            // Abort any pending future
            if (_future != null) {
                _future.abort();
                _future = null;
            }

            // Release audio player (if any)
            if (_audioPlayer != null) {
                _audioPlayer.release();
                _audioPlayer = null;
            }

            // The listener was cleared first, so this change to IDLE is logged but not reported.
            _setState(State.IDLE);
        }
    }

    public int getCurrentPosition()
    {
        // 0 until the URL has been resolved, and again after release().
        return (_audioPlayer == null ? 0 : _audioPlayer.getCurrentPosition());
    }

    public State getState()
    {
        return _state;
    }

    public WaveformSource.Point getWaveformPoint()
    {
        return (_audioPlayer == null ? null : _audioPlayer.getWaveformPoint());
    }

    protected void _onGetStreamUrlSuccess(String streamUrl)
    {
        _logger.info(String.format("Preparing playback (episode_id: %d, type: %s, url: %s)", _episodeId, _type, streamUrl));

        // Create audio player
        _audioPlayer = _createNativePlayer(streamUrl, _waveformEnabled);
        // The inner player's events go through NativePlayerListener, which maps them onto this
        // player's state.
        _audioPlayer.setListener(new NativePlayerListener());
        _audioPlayer.prepare();
    }

    protected void _onGetStreamUrlFailure(ApiError error)
    {
        // If the error is about the preroll which doesn't exist, we're done
        if (_type == Type.PREROLL && error.getStatusCode() == 404) {
            // For a preroll, a 404 is reported as ENDED without logging instead of ERROR, so
            // StreamingPlayer moves straight on to the content.
            _setState(State.ENDED);
        }
        else {
            // Log the error
            _logger.info(String.format("Error while fetching the stream url (episode_id: %d, type: %s, code: %s, message: %s)", _episodeId, _type, error.getStatusCode(), error.getMessage()));

            // Change the state
            _setState(State.ERROR);
        }
    }

    protected void _onGetStreamUrlDone()
    {
        // Unset the future
        _future = null;
    }

    protected AudioPlayer _createNativePlayer(String streamUrl, boolean waveformEnabled)
    {
        // Devices above JELLY_BEAN get ExoAudioPlayer, which also receives the user agent; older
        // ones use NativeAudioPlayer without it.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ?
            new ExoAudioPlayer(_context, streamUrl, waveformEnabled, _userAgent) : new NativeAudioPlayer(_context, streamUrl, waveformEnabled));
    }

    protected void _setState(State state)
    {
        // Change-only notification, so an inner player repeating a state produces no duplicate log
        // line or callback.
        if (_state != state) {
            _logger.info(String.format("TelmezoAudioPlayer changed state from %s to %s (episode_id: %d, type: %s)", _state, state, _episodeId, _type));

            _state = state;
            if (_listener != null) {
                _listener.onAudioPlayerStateChange(this, state);
            }
        }
    }

    ///////////////////////////////////////
    // NATIVE PLAYER LISTENER
    ///////////////////////////////////////
    private class NativePlayerListener implements AudioPlayerListener
    {
        public void onAudioPlayerStateChange(AudioPlayer player, State state)
        {
            // PREPARING and IDLE from the inner player are not mapped, so this player stays
            // PREPARING until the inner one reports READY_TO_PLAY, BUFFERING or a terminal state.
            switch (state) {
                case READY_TO_PLAY:
                    _setState(State.READY_TO_PLAY);
                    break;
                case PLAYING:
                    _setState(State.PLAYING);
                    break;
                case BUFFERING:
                    _setState(State.BUFFERING);
                    break;
                case STOPPED:
                    _setState(State.STOPPED);
                    break;
                case ENDED:
                    _setState(State.ENDED);
                    break;
                case ERROR:
                    _setState(State.ERROR);
                    break;
            }
        }
    }
}
