/*
 * Player panel. It shows PlayerManager's current episode with play and stop buttons, a like toggle
 * and, for live episodes, a level meter, and it hosts a ChatFragment. _update redraws everything
 * from PlayerManager's state when player events arrive and on each start, because the EventBus
 * registration only lasts from onStart to onStop. The meter is driven by a Runnable that reposts
 * itself on the main Handler ten times a second while a live episode plays. A like goes through
 * ensureLogin and is sent to EpisodeManager once the user is signed in; the checkbox only moves
 * when the like event comes back.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.chat.ChatFragment;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.PlayerPlaybackChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.waveform.WaveformProvider;
import com.telmezo.lib.waveform.WaveformSource;

import de.greenrobot.event.EventBus;

/**
 * The player in MainActivity's drawer: the loaded episode with play / stop, a like toggle, the
 * level of a live episode, and the episode's chat.
 */
public class PlayerFragment extends BaseFragment {
	/**
	 * Request id for ensureLogin. It is only compared within this fragment, so reusing 1 as
	 * ShowFragment does causes no clash.
	 */
	private static final int LOGIN_REQUEST_LIKE = 1;
	
	/**
	 * Created with the fragment on the main thread, so the level updater runs there and may touch
	 * views.
	 */
	private final Handler _handler = new Handler();
	private final Runnable _levelUpdater = new LevelUpdater();
	private PlayerManager _playerManager;
	private TextView _title;
	private View _playButton, _stopButton;
	private CompoundButton _like;
	private ProgressBar _level;
	
	@Override
	public String getAnalyticsViewName() { return "/player"; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player, container, false);
		
		// Looked up here, not at construction, so it is set before onStart and the click listeners
		// run.
		_playerManager = Managers.getManager(PlayerManager.class);
		_title = (TextView)view.findViewById(R.id.player_title);
		_playButton = view.findViewById(R.id.player_play);
		_stopButton = view.findViewById(R.id.player_stop);
		_like = (CompoundButton)view.findViewById(R.id.player_like);
		_level = (ProgressBar)view.findViewById(R.id.player_level);
		
		_playButton.setOnClickListener(new PlayClickListener());
		_stopButton.setOnClickListener(new StopClickListener());
		_like.setOnClickListener(new LikeClickListener());
		
		// The fragment manager restores the chat after recreation
		if (getChildFragmentManager().findFragmentById(R.id.player_chat) == null) {
			getChildFragmentManager().beginTransaction()
				.replace(R.id.player_chat, new ChatFragment())
				.commit();
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EventBus.getDefault().register(this);
		
		// Changes made while stopped were missed
		_update();
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		// Stops the meter loop; otherwise it would keep reposting itself and updating views of a
		// stopped fragment.
		_handler.removeCallbacks(_levelUpdater);
		
		super.onStop();
	}
	
	@Override
	protected void onEnsureLoginResult(int loginRequestId, Bundle payload, boolean succeded, User user) {
		// The episode is read when the result arrives, so the like toggles whichever episode is
		// current at that moment.
		Episode episode = _playerManager.getCurrentEpisode();
		
		if (loginRequestId == LOGIN_REQUEST_LIKE && succeded && episode != null) {
			// Sends the opposite of the episode's cached like state. The resulting
			// EpisodeLikeChangeEvent then sets the checkbox.
			Managers.getManager(EpisodeManager.class).setLike(episode.getEpisodeId(), ! episode.getLike());
		}
	}
	
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		_update();
	}
	
	public void onEventMainThread(PlayerPlaybackChangeEvent event) {
		_update();
	}
	
	public void onEventMainThread(EpisodeLikeChangeEvent event) {
		Episode episode = _playerManager.getCurrentEpisode();
		
		// Like events for episodes other than the loaded one are ignored.
		if (episode != null && episode.getEpisodeId() == event.getEpisodeId()) {
			_like.setChecked(event.getLike());
		}
	}
	
	private void _update() {
		Episode episode = _playerManager.getCurrentEpisode();
		PlaybackState state = _playerManager.getPlaybackState();
		// False when no episode is loaded, which also hides the meter.
		boolean live = episode != null && episode.isLive();
		
		_title.setText(episode != null ? episode.getTitle() : null);
		// Every state other than STOPPED, PLAYING included, shows stop instead of play.
		_playButton.setVisibility(state == PlaybackState.STOPPED ? View.VISIBLE : View.GONE);
		_stopButton.setVisibility(state != PlaybackState.STOPPED ? View.VISIBLE : View.GONE);
		_like.setChecked(episode != null && episode.getLike());
		_level.setVisibility(live ? View.VISIBLE : View.GONE);
		
		// The level follows the waveform only while a live episode plays
		_handler.removeCallbacks(_levelUpdater);
		// Reset, so the meter does not stay frozen at its last level when playback stops or is no
		// longer live.
		_level.setProgress(0);
		if (live && state == PlaybackState.PLAYING) {
			_handler.post(_levelUpdater);
		}
	}
	
	private class LevelUpdater implements Runnable {
		@Override
		public void run() {
			// The provider or the point may be null, for example before audio has started. The
			// meter then reads 0.
			WaveformProvider provider = _playerManager.getWaveformProvider();
			WaveformSource.Point point = provider != null ? provider.getWaveformPoint() : null;
			
			// A level of 0.37 rounds to 37, out of the ProgressBar's default maximum of 100.
			_level.setProgress(point != null ? Math.round(point.getLevel() * 100) : 0);
			// Reposts every 100 ms until _update or onStop removes the callback.
			_handler.postDelayed(this, 100);
		}
	}
	
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Ignored when nothing is loaded; otherwise it plays the current episode again.
			if (_playerManager.getCurrentEpisode() != null) {
				_playerManager.play(_playerManager.getCurrentEpisode());
			}
		}
	}
	
	private class StopClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_playerManager.stop();
		}
	}
	
	private class LikeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The toggle shows the episode's state: it changes when the like event arrives
			Episode episode = _playerManager.getCurrentEpisode();
			// CompoundButton flips itself on click, and this undoes the flip before the login
			// check.
			_like.setChecked(episode != null && episode.getLike());
			// No payload is needed, because onEnsureLoginResult reads the episode itself.
			ensureLogin(LOGIN_REQUEST_LIKE, null);
		}
	}
}
