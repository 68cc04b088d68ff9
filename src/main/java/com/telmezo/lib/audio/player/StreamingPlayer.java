/*
 * Plays one episode as an optional preroll followed by the content stream, and merges the two
 * AudioPlayer instances into a single State reported to one StreamingPlayerListener. play() builds
 * and prepares both players at once and makes the preroll current while it exists. Each player's
 * listener turns its state changes into this object's state only while that player is current, and
 * when the preroll finishes or fails, control passes to the content player. While playing, a Timer
 * task calls getCurrentPosition on the main thread every 500 ms. The episode position is kept as
 * an offset plus the content player's own position.
 */
package com.telmezo.lib.audio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.waveform.WaveformSource;

import java.util.Timer;
import java.util.TimerTask;

public class StreamingPlayer implements WaveformSource
{
    public enum State {
        BUFFERING,
        PLAYING,
        STOPPED,
        ENDED,
        ERROR
    }

    private final Timer _timer;
    private final ApiManager _apiManager;
    private final Context _context;
    private final int _episodeId;
    /**
     * Episode position at which the current content player started; _releaseContentPlayer folds
     * the played time into it, so getCurrentPosition keeps the reached position after the player
     * is gone.
     */
    private int _positionOffset;    // In milliseconds
    private final boolean _waveformEnabled;
    /**
     * Set once a preroll player has been created and never cleared, so one StreamingPlayer creates
     * a preroll player at most once, even if play(0) is called again.
     */
    private boolean _prerollPlayed;
    private final String _userAgent;
    private final String _referrer;
    private StreamingPlayerListener _listener;

    /**
     * Starts at STOPPED, so the stop() call at the start of the first play() does nothing.
     */
    private State _currState;
    protected AudioPlayer _prerollPlayer;
    protected AudioPlayer _contentPlayer;
    /**
     * The player that drives the reported state and the waveform; both listeners ignore state
     * mapping for any other player.
     */
    protected AudioPlayer _currentPlayer;

    private ProgressUpdater _progressUpdaterTask;
    private final AudioPlayerListener _prerollPlayerListener;
    private final AudioPlayerListener _contentPlayerListener;

    public StreamingPlayer(Context context, Timer timer, int episodeId, ApiManager apiManager, boolean waveformEnabled, String userAgent, String referrer)
    {
        _timer = timer;
        _context = context;
        _episodeId = episodeId;
        _positionOffset = 0;
        _apiManager = apiManager;
        _waveformEnabled = waveformEnabled;
        _userAgent = userAgent;
        _prerollPlayer = null;
        _contentPlayer = null;
        _currentPlayer = null;
        _currState = State.STOPPED;
        _listener = null;
        _referrer = referrer;
        _prerollPlayed = false;

        _prerollPlayerListener = new PrerollPlayerListener();
        _contentPlayerListener = new ContentPlayerListener();
    }

    public void setListener(StreamingPlayerListener listener)
    {
        _listener = listener;
    }

    ///////////////////////////////////////
    // Implement WaveformSource
    ///////////////////////////////////////
    public Point getWaveformPoint()
    {
        // Returns null before the first play().
        return (_currentPlayer != null ? _currentPlayer.getWaveformPoint() : null);
    }

    public void play(int episodePositionOffset)
    {
        // From a previous play attempt?
        stop();

        // Apply the position offset
        _positionOffset = Math.max(0, episodePositionOffset);

        // Initialize the preroll player
        if (_positionOffset == 0 && _prerollPlayed == false) {
            // A preroll player is only created when playback starts at the beginning and none was
            // created before; a resume such as play(45000) goes straight to the content.
            _prerollPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.PREROLL, _apiManager, _episodeId, 0, _waveformEnabled, _userAgent, _referrer);
            _prerollPlayer.setListener(_prerollPlayerListener);
            _prerollPlayed = true;
        }

        // Initialize the content player
        _contentPlayer = _createAudioPlayer(TelmezoAudioPlayer.Type.EPISODE, _apiManager, _episodeId, _positionOffset, _waveformEnabled, _userAgent, _referrer);
        _contentPlayer.setListener(_contentPlayerListener);

        // Update the current player
        _currentPlayer = (_prerollPlayer != null ? _prerollPlayer : _contentPlayer);

        // Prepare the players
        if (_prerollPlayer != null)
            _prerollPlayer.prepare();
        // Both players prepare in parallel, so the content can buffer while the preroll plays; a
        // content player reaching READY_TO_PLAY meanwhile is left waiting, because its listener
        // ignores it until it becomes current.
        _contentPlayer.prepare();

        // Start polling the current playing position
        _startPollingPosition();
    }

    public void stop()
    {
        // STOPPED and ENDED skip teardown, since the content listener already released the content
        // player on those states; any other state, ERROR included, goes through it, and the
        // release helpers skip players already null.
        if (_currState != State.STOPPED && _currState != State.ENDED) {
            // Stop polling position
            _stopPollingPosition();

            // Release the current player (if any)
            _releasePrerollPlayer();
            // This adds the content player's played time to _positionOffset, so getCurrentPosition
            // still returns the reached position after stop(); play() then overwrites the offset
            // with its own argument.
            _releaseContentPlayer();

            // Change state
            _setState(State.STOPPED);
        }
    }

    public int getCurrentPosition()
    {
        // Collect the content player playing position
        int output = _positionOffset;
        // Example: play(30000) followed by 5000 ms of content gives 30000 + 5000 = 35000; after
        // the content player is released, the same 35000 sits in _positionOffset alone. Preroll
        // time is never counted.
        if (_contentPlayer != null)
            output += _contentPlayer.getCurrentPosition();

        return output;
    }

    /**
     * Factory for both players; it is protected so a subclass can supply another AudioPlayer
     * implementation.
     */
    protected AudioPlayer _createAudioPlayer(TelmezoAudioPlayer.Type type, ApiManager apiManager, int episodeId, int offset, boolean waveformEnabled, String userAgent, String referrer)
    {
        return new TelmezoAudioPlayer(_context, type, apiManager, episodeId, offset, waveformEnabled, userAgent, referrer);
    }

    private void _setState(State state)
    {
        // The listener is only called on an actual change, so repeated BUFFERING reports from
        // either player produce one callback.
        if (_currState != state) {
            _currState = state;

            if (_listener != null)
                _listener.onStreamingPlayerStateChange(this, state);
        }
    }

    private void _releasePrerollPlayer()
    {
        if (_prerollPlayer != null) {
            // The listener is detached before stop() and release(), so the state changes caused by
            // shutting the player down are not fed back into PrerollPlayerListener.
            _prerollPlayer.setListener(null);
            _prerollPlayer.stop();
            _prerollPlayer.release();
            _prerollPlayer = null;
        }
    }

    private void _releaseContentPlayer()
    {
        if (_contentPlayer != null) {
            // Sum the current content player playing position to the offset
            _positionOffset += _contentPlayer.getCurrentPosition();

            _contentPlayer.setListener(null);
            _contentPlayer.stop();
            _contentPlayer.release();
            _contentPlayer = null;
        }
    }

    protected void _startPollingPosition()
    {
        // The guard keeps at most one task scheduled. A cancelled TimerTask cannot be scheduled
        // again, so _stopPollingPosition drops it and the next start creates a new one.
        if (_progressUpdaterTask == null) {
            _progressUpdaterTask = new ProgressUpdater();
            _timer.scheduleAtFixedRate(_progressUpdaterTask, 0, 500L);
        }
    }

    protected void _stopPollingPosition()
    {
        if (_progressUpdaterTask != null) {
            _progressUpdaterTask.cancel();
            _progressUpdaterTask = null;
        }
    }

    //////////////////////////////////////
    // CONTENT PLAYER LISTENER
    //////////////////////////////////////
    private class ContentPlayerListener implements AudioPlayerListener
    {
        public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state)
        {
            // Handle errors or end of stream occurred
            if (state == AudioPlayer.State.ERROR || state == AudioPlayer.State.STOPPED || state == AudioPlayer.State.ENDED) {
                // Any terminal state of the content player ends polling and releases it, even
                // while the preroll is current. _currentPlayer keeps its reference, so a terminal
                // state from the current content player is still mapped below.
                _stopPollingPosition();
                _releaseContentPlayer();
            }

            // Ignore state changes if the preroll is playing
            if (player != _currentPlayer)
                return;

            // Process the state change
            switch (state) {
                // Both preparation stages are shown to the listener as BUFFERING.
                case PREPARING:
                case BUFFERING:
                    _setState(State.BUFFERING);
                    break;

                case READY_TO_PLAY:
                    // Playback starts on its own as soon as the current stream is ready.
                    player.play();
                    break;

                case PLAYING:
                    _setState(State.PLAYING);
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

    //////////////////////////////////////
    // PREROLL PLAYER LISTENER
    //////////////////////////////////////
    private class PrerollPlayerListener implements AudioPlayerListener
    {
        public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state)
        {
            // Handle errors or end of stream occurred (basically, continue with the content)
            if (state == AudioPlayer.State.ERROR || state == AudioPlayer.State.STOPPED || state == AudioPlayer.State.ENDED) {
                // A preroll that ends, stops or fails is released at once; playback then continues
                // with the separate content player below.
                _releasePrerollPlayer();
            }

            // Ignore state changes if the preroll isn't playing
            if (player != _currentPlayer)
                return;

            switch (state) {
                case PREPARING:
                case BUFFERING:
                    _setState(State.BUFFERING);
                    break;

                case READY_TO_PLAY:
                    player.play();
                    break;

                case PLAYING:
                    _setState(State.PLAYING);
                    break;

                case STOPPED:
                case ENDED:
                case ERROR:
                    // In case of stop due to end of stream or error, we reprocess the current state
                    // with the content player to reflect the real status (content is buffering,
                    // ready or play)
                    _currentPlayer = _contentPlayer;
                    // _contentPlayer is null when the content player reached ERROR, STOPPED or
                    // ENDED during the preroll and was released; that case and a content ERROR
                    // both end as ERROR.
                    if (_contentPlayer == null || _contentPlayer.getState() == AudioPlayer.State.ERROR) {
                        _setState(State.ERROR);
                    } else if (_contentPlayer.getState() == AudioPlayer.State.READY_TO_PLAY) {
                        // The content listener ignored READY_TO_PLAY while the preroll was
                        // current, so the content player has to be started here; its later PLAYING
                        // report passes, because it is now current.
                        _contentPlayer.play();
                    } else
                        _setState(State.BUFFERING);

                    break;
            }
        }
    }

    /////////////////////////////////
    // PROGRESS UPDATER TIMEOUT
    /////////////////////////////////
    private class ProgressUpdater extends TimerTask
    {
        /**
         * TimerTask.run executes on the Timer's own thread, so the position read is posted to the
         * main looper instead of touching the players from that thread.
         */
        private final Handler _handler = new Handler(Looper.getMainLooper());
        private final Runnable _updater = new Runnable() {
            @Override
            public void run() {
                getCurrentPosition();
            }
        };

        public ProgressUpdater()
        {
        }

        @Override
        public void run() {
            _handler.post(_updater);
        }
    }
}
