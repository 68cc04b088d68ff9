package com.telmezo.lib.audio.player;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.util.ObjectUtil;
import com.telmezo.lib.util.TimerManager;
import com.telmezo.lib.waveform.WaveformDynamicProvider;
import com.telmezo.lib.waveform.WaveformProvider;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that owns at most one StreamingPlayer for the loaded episode. It posts loading and
 * playback changes on the EventBus and holds audio focus, a wifi lock and foreground state only
 * while playing. Subclasses supply the notification, user agent and referrer.
 */
public abstract class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

	private Logger _logger;
	private EventBus _bus;
	private ApiManager _api;
	private AudioManager _audioManager;
	private WifiManager.WifiLock _wifiLock;
	private StreamingPlayer _currPlayer;
	private WaveformDynamicProvider _waveformProvider;
	
	private Episode _currEpisode;
	private int _currOffset;
	private boolean _shouldResumeSoon;
	private LoadingState _currLoadingState;
	private PlaybackState _currPlaybackState;
	
	private AsyncFutureGroup _futures;
	private StreamingPlayerHandler _playerHandler;
		
	public class PlayerServiceBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	private class StreamingPlayerHandler implements StreamingPlayerListener {		
		@Override
		public void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State newState) {
			// Forwards player callbacks. Callbacks from a player that is no longer current are
			// dropped in _onPlayerStateChange.
			PlayerService.this._onPlayerStateChange(player, newState);
		}
	}
	
	private final IBinder binder = new PlayerServiceBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize logger
		_logger = LoggerFactory.getLogger(PlayerService.class);
		
		// Initialize properties
		_bus = _getEventBus();
		_api = _getApiManager();
		_audioManager = _getAudioManager();
		_waveformProvider = _createWaveformProvider();
		_wifiLock = _createWifiLock();
		
		_currOffset = 0;
		_currEpisode = null;
		_shouldResumeSoon = false;
		_currLoadingState = LoadingState.UNLOADED;
		_currPlaybackState = PlaybackState.STOPPED;
		_futures = new AsyncFutureGroup();
		_playerHandler = new StreamingPlayerHandler();
		
		_bus.register(this);
	}
	
	@Override
	public void onDestroy() {
		reset();
		_bus.unregister(this);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_handleIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Load an episode.
	 * 
	 * The episode loaded is the one that will be played next time.
	 * 
	 * @param episode
	 */
	public void load(Episode episode) {
		// Loading the same episode again is a no-op. A different one resets everything first. The
		// episode must not be null, because its id is read for logging.
		if(!ObjectUtil.safeEquals(_currEpisode, episode)) {
			_logger.info("Loading episode: " + episode.getEpisodeId());
						
			// Reset last episode
			reset();
			
			// Save loaded episode
			_currEpisode = episode;
			_setLoadingState(LoadingState.LOADING);
			
			// Further load episode data, if required
			if(!_hasEpisodeEnoughData(_currEpisode)) {
				// Registering with _futures lets reset abort a pending fetch. The result is
				// delivered on the main thread. On failure the episode is still marked LOADED with
				// the data it already had.
				_api.getEpisode(episode.getEpisodeId()).notify(_futures).notify(new ApiCallbackMainThread(new ApiCallbackBase<Episode>() {
					@Override
					public void onSuccess(Episode episode) {
						_onLoadSuccess(episode);
					}
					@Override
					public void onFailure(ApiError e) {
						_onLoadFailure(e);
					}
				}));
			} else {
				_onLoadSuccess(_currEpisode);
			}
		}
	}
	
	/**
	 * Seek the current episode.
	 * 
	 * @param offset
	 */
	public void seek(int offset) {
        if(_currEpisode != null) {
            play(_currEpisode, offset);
        }
	}
	
	/**
	 * Resume playback of the current episode from the current position
	 */
	public void play() {
		if(_currEpisode != null) {
			play(_currEpisode, getCurrentPosition());
		}
	}
	
	/**
	 * Play an episode.
	 * 
	 * @param episode
	 */
	public void play(Episode episode) {
		// Replaying the loaded episode resumes from its current position. Any other episode starts
		// at 0.
		play(episode, ObjectUtil.safeEquals(_currEpisode, episode) ? getCurrentPosition() : 0);
	}
	
	/**
	 * Play an episode at the given offset.
	 * 
	 * @param episode
	 * @param offset
	 */
	public void play(Episode episode, int offset) {
		_logger.info("Start playing episode: " + episode.getEpisodeId() + " from offset: " + offset);
		
		// Load and optionally stop previous episode
		load(episode);
		
		// For a new episode, load already reset the player to null. For the same episode, the
		// running player is stopped and then reused.
		if(_currPlayer != null)
			_currPlayer.stop();
		
		// If the requested offset is (almost) at the end of the episode, then start from zero
		if(getCurrentLength() > 0 && offset >= getCurrentLength() - 1000) {
			offset = 0;
		}
		
		_currOffset = offset;
		// An explicit play cancels any pending resume from a transient focus loss.
		_shouldResumeSoon = false;
		
		// Request audio focus
		int focusResult = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// When focus is denied, nothing is acquired and no player starts. _currOffset still holds
		// the requested offset.
		if(focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_logger.error("Unable to start playback, audio focus not granted");
			return;
		}
		
		// Request wifi lock and put in foreground
		_logger.info("Audio focus granted. Enter foreground state and starting playback");
		_acquireWifiLock();
		_startForeground(episode);
		
		// Create an instance of the player (if not already running)
		if(_currPlayer == null) {			
			// The waveform flag passed to the player is the episode's live flag, and the provider
			// is started only for live episodes.
			_currPlayer = _createStreamingPlayer(episode.getEpisodeId(), _api, episode.isLive(), _getUserAgent(), _getReferrer());
			_currPlayer.setListener(_playerHandler);
		}
		
		// Start waveform (again, for a player reused after an error stopped it)
		if(episode.isLive())
			_waveformProvider.start(_currPlayer);
		
		// Start playing
		_currPlayer.play(offset);
	}
	
	/**
	 * Stop playing the current episode
	 */
	public void stop() {
		// Paused by a transient focus loss, the player is already stopped but the resources are
		// held for the resume: a stop cancels that resume and releases them.
		if(_currPlaybackState == PlaybackState.STOPPED) {
			_shouldResumeSoon = false;
			_releaseResources();
		}
		
		if(_currPlayer != null)
			_currPlayer.stop();
	}
	
	/**
	 * Reset the service, by stopping the current's episode playback
	 * and unloading the episode loaded.
	 */
	public void reset() {
		// Stop waveform
		_waveformProvider.stop();
		
		// Stop player
		if(_currPlayer != null) {
			// The listener is detached before stopping, so this stop does not run _onPlayerStop.
			_currPlayer.setListener(null);
			_currPlayer.stop();
			_currPlayer = null;
		}
		
		// Reset properties
		_setPlaybackState(PlaybackState.STOPPED);
		_releaseResources();
		_futures.abort();
		_currOffset = 0;
		_currEpisode = null;
		_setLoadingState(LoadingState.UNLOADED);
	}
	
	/**
	 * Get the current loading state
	 * @return
	 */
	public LoadingState getLoadingState() {
		return _currLoadingState;
	}
	
	/**
	 * Get the current playback state
	 * @return
	 */
	public PlaybackState getPlaybackState() {
		return _currPlaybackState;
	}
	
	/**
	 * Get the currently loaded episode if any, null otherwise
	 * @return
	 */
	public Episode getCurrentEpisode() {
		return _currEpisode;
	}
	
	/**
	 * Get the episode length
	 * @return
	 */
	public int getCurrentLength() {
		return _currEpisode != null ? _currEpisode.getLength() : 0;
	}

	/**
	 * Return current episode playback offset
	 * @return
	 */
	public int getCurrentPosition() {
		// With no player, the position is the last requested offset.
		return _currPlayer == null ? _currOffset : _currPlayer.getCurrentPosition();
	}
	
	/**
	 * Return current episode waveform provider
	 * @return
	 */
	public WaveformProvider getWaveformProvider() {
		return _waveformProvider;
	}
	
	/**
	 * Process incoming commands
	 * 
	 * @param intent
	 */
	private void _handleIntent(Intent intent) {
		if(intent == null || intent.getAction() == null)
			return;
		
		String action = intent.getAction();
		Episode episode = (Episode) intent.getSerializableExtra("EPISODE");
		// -1 marks a missing offset. SEEK clamps it to 0. PLAY with no offset resumes the same
		// episode or starts a new one at 0.
		int offset = intent.getIntExtra("OFFSET", -1);
		
		if(action.equals("STOP")) {
			stop();
		} else if(action.equals("SEEK")) {
			seek(Math.max(offset, 0));
		} else if(action.equals("PLAY")) {
			if(episode == null) {
				play();
			} else if(offset < 0) {
				play(episode);
			} else {
				play(episode, offset);
			}
		}
	}

	private void _onLoadSuccess(Episode episode) {
		_currEpisode = episode;
		_setLoadingState(LoadingState.LOADED);
	}

	
	private void _onLoadFailure(ApiError e) {
		_setLoadingState(LoadingState.LOADED);
	}

	private void _setLoadingState(LoadingState state) {
		if(state != _currLoadingState) {
			_currLoadingState = state;
			_bus.post(new PlayerLoadingChangeEvent(state, _currEpisode));
		}
	}
	
	private void _setPlaybackState(PlaybackState state) {
		if(state != _currPlaybackState) {
			_currPlaybackState = state;
			_bus.post(new PlayerPlaybackChangeEvent(state, _currEpisode));
		}
	}
	
	private boolean _hasEpisodeEnoughData(Episode episode) {
		return (
			episode != null &&
			episode.getTitle() != null &&
			episode.getType() != null &&
			episode.getAuthor() != null && 
			episode.existLength() && 
			episode.existLike() &&
			episode.getSiteUrl() != null &&
			episode.existDownloadEnabled()
		);
	}
	
	protected void _onPlayerPlay() {
		_setPlaybackState(PlaybackState.PLAYING);
	}
	
	protected void _onPlayerBuffering() {
		_setPlaybackState(PlaybackState.BUFFERING);
	}
	
	protected void _onPlayerStop() {
		_logger.info("Player stopped. Exiting foreground state and releasing resources");
		
		// After a transient focus loss, focus, the wifi lock and foreground state are kept.
		// Abandoning focus here would prevent the GAIN callback that resumes playback.
		if(!_shouldResumeSoon)
			_releaseResources();
		
		_setPlaybackState(PlaybackState.STOPPED);
	}
	
	protected void _onPlayerError() {
		_logger.error("Player error. Exiting foreground state and releasing resources");
		
		// Stop waveform
		_waveformProvider.stop();
		
		_releaseResources();
		_setPlaybackState(PlaybackState.STOPPED);
	}
	
	
	public void onEventMainThread(EpisodeLikeChangeEvent e) {
		if(_currEpisode != null && _currEpisode.getEpisodeId() == e.getEpisodeId()) {
			_currEpisode.setLike(e.getLike());
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				_logger.info("Re-gained audio focus. Resume playback: " + _shouldResumeSoon);
				// Resumes only after a transient loss. A permanent loss clears the flag, so a
				// later GAIN does nothing.
				if(_shouldResumeSoon) {
					_shouldResumeSoon = false;
					play(_currEpisode, getCurrentPosition());
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				_logger.info("Audio focus lost. Stopping playback");
				_shouldResumeSoon = false;
				stop();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				_logger.info("Audio focus temporarily lost. Pausing playback");
				_shouldResumeSoon = true;
				stop();
				break;
		}
	}
	
	private void _onPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state) {
		if(player != _currPlayer) 
			return;
		
		switch(state) {
			case PLAYING:
				_onPlayerPlay();
				break;
			case STOPPED:
				_onPlayerStop();
				break;
			case BUFFERING:
				_onPlayerBuffering();
				break;
			case ENDED:
				// ENDED counts as a normal stop only near the end of the episode. Otherwise it is
				// handled as an error.
				if(_hasStoppedSafely(getCurrentPosition())) {
					_onPlayerStop();
				} else {
					// An ENDED event while the player is not near the end of the
					// stream means something went wrong, so treat it as an ERROR
					_logger.warn("ENDED notification came too early. Switch to ERROR state");
					_onPlayerError();
				}
				break;
			case ERROR:
				_onPlayerError();
				break;
		}
	}
	
	/**
	 * Returns true if the streaming stopped when expecting. It's safe to stop the audio player and release 
	 * resources only when the playback stopped when expecting.
	 * 
	 * @param position
	 * @return
	 */
	protected boolean _hasStoppedSafely(int position) {
		// A length of 0 or less always counts as a safe stop. With length 60000, position 59000 is
		// safe and 58999 is not.
		return getCurrentLength() <= 0 || position >= getCurrentLength() - 1000;
	}
	
	protected void _releaseResources() {
		// Exit foreground state, abandon audio focus and release locks
		_stopForeground();
		_audioManager.abandonAudioFocus(this);
		_releaseWifiLock();
	}
	
	protected EventBus _getEventBus() {
		return EventBus.getDefault();
	}
	
	protected ApiManager _getApiManager() {
		return Managers.getManager(ApiManager.class);
	}
	
	protected AudioManager _getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	
	protected WifiManager.WifiLock _createWifiLock() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "telmezo_player");
		// Not reference counted, so one release drops the lock however many times play acquired
		// it.
		lock.setReferenceCounted(false);
		return lock;
	}
	
	protected void _acquireWifiLock() {
		_wifiLock.acquire();
	}
	
	protected void _releaseWifiLock() {
		_wifiLock.release();
	}
	
	protected StreamingPlayer _createStreamingPlayer(int episodeId, ApiManager api, boolean waveformEnabled, String userAgent, String referrer) {
		return new StreamingPlayer(this, Managers.getManager(TimerManager.class).getTurkTimer(), episodeId, api, waveformEnabled, userAgent, referrer);
	}
	
	protected WaveformDynamicProvider _createWaveformProvider() {
		return new WaveformDynamicProvider(Managers.getManager(TimerManager.class).getSwissTimer());
	}
	
	protected void _startForeground(Episode episode) {
		// A fixed notification id means each call replaces the same foreground notification.
		startForeground(10001, _buildNotification(episode)); 
	}
	
	protected void _stopForeground() {
		// true also removes the notification.
		stopForeground(true);
	}
	
	protected abstract Notification _buildNotification(Episode episode);
	protected abstract String _getUserAgent();
	protected abstract String _getReferrer();
}
