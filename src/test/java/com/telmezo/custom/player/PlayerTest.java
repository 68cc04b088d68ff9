/*
 * Robolectric tests for audio playback. Tapping rows in MainActivity's episode list makes
 * PlayerManager play through PlayerService, which the tests find as the listener of the last
 * audio-focus request. _advance runs the main looper's clock forward and then idles, so the stream
 * position follows the milliseconds passed, within a small tolerance. The tests cover the preroll,
 * stop and resume, seeking, an early end, audio-focus loss, the player drawer and the like toggle.
 * They also cover the live level meter, fed by a shadowed Visualizer, and NativeAudioPlayer's
 * state sequence on its own.
 */
package com.telmezo.custom.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmezo.custom.AppTest;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.AudioPlayer;
import com.telmezo.lib.audio.player.AudioPlayerListener;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.NativeAudioPlayer;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.audio.player.PlayerService;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Episodes in the show list, newest first: 3 (live), 2 (30 s, no preroll), 1 (3 s preroll, then 60 s). */
public class PlayerTest extends AppTest {
	private MainActivity _main;
	private PlayerManager _player;

	/** A device whose visualizer hears a steady waveform at half the full level. */
	@Implements(Visualizer.class)
	public static class HalfLevelVisualizer extends ShadowVisualizer {
		@Implementation
		protected int native_getWaveForm(byte[] waveform) {
			Arrays.fill(waveform, (byte) 192);
			return 0;
		}
	}

	/**
	 * Every test starts with MainActivity launched and the shared PlayerManager in hand.
	 */
	@Before
	public void open() throws Exception {
		_main = launchMain();
		_player = Managers.getManager(PlayerManager.class);
	}

	/**
	 * Waits for the three episodes before clicking. Positions follow the class comment's order: 0
	 * is the live episode, 1 is episode 2 and 2 is episode 1.
	 */
	private void _tap(int position) throws Exception {
		final ListView list = (ListView) _view(R.id.show_episodes);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return list.getCount() == 3; }
		});
		list.performItemClick(null, position, 0);
		idle();
	}

	private void _waitFor(final PlaybackState state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _player.getPlaybackState() == state; }
		});
	}

	/**
	 * Moves the main looper's clock by ms and runs whatever falls due, then idles for work posted
	 * in the meantime.
	 */
	private static void _advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	/** The service, which holds the audio focus once it plays. */
	private static PlayerService _service() {
		// Only meaningful once playback has requested audio focus, because the service is read
		// from that request.
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		return (PlayerService) shadowOf(audio).getLastAudioFocusRequest().listener;
	}

	/** The clock may move a few ms more than a test advances it. */
	private static void _assertPosition(int expected) {
		// A delta of 50 ms, so an expected 5000 accepts anything from 4950 to 5050.
		assertEquals(expected, _service().getCurrentPosition(), 50);
	}

	private View _view(int id) {
		return _main.findViewById(id);
	}

	@Test
	public void playsPrerollThenEpisodeToTheEnd() throws Exception {
		// Episode 1 plays a 3 s preroll first, and 1.5 s in the position still reads 0.
		_tap(2);
		_waitFor(PlaybackState.PLAYING);
		_advance(1500);
		_assertPosition(0);	// the preroll
		// Loading opens the right-hand player drawer; settleDrawer finishes its animation before
		// the check.
		DrawerLayout drawer = (DrawerLayout) _view(R.id.main_layout);
		settleDrawer(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		waitFor(new Callable<Boolean>() {	// the episode's data answers on its own thread
			public Boolean call() { return _player.getLoadingState() == LoadingState.LOADED; }
		});
		assertEquals("First night", ((TextView) _view(R.id.player_title)).getText().toString());
		assertEquals(View.VISIBLE, _view(R.id.player_stop).getVisibility());
		// The level meter is for live episodes only, so it stays hidden here.
		assertEquals(View.GONE, _view(R.id.player_level).getVisibility());
		// The foreground notification names the episode and reopens MainActivity when tapped.
		Notification notification = shadowOf(_service()).getLastForegroundNotification();
		assertEquals("First night", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// At 3 s the preroll is over. After 1 s of content the position moves, and 60 s more
		// reaches the end, which stops playback at 60000 and leaves the foreground state.
		_advance(1500);
		_waitFor(PlaybackState.PLAYING);	// the content may still buffer when the preroll ends
		_advance(1000);
		assertTrue(_service().getCurrentPosition() > 0);
		_advance(60000);
		_waitFor(PlaybackState.STOPPED);
		_assertPosition(60000);
		assertEquals(View.VISIBLE, _view(R.id.player_play).getVisibility());
		assertTrue(shadowOf(_service()).isForegroundStopped());
	}

	@Test
	public void stopsResumesStartsAnotherAtZeroAndSeeks() throws Exception {
		_tap(1);
		_waitFor(PlaybackState.PLAYING);
		_advance(5000);
		_assertPosition(5000);	// no preroll (404): content at once
		// Stop then play resumes where it stopped: 5000 plus 1000 gives 6000.
		_view(R.id.player_stop).performClick();
		idle();
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		_view(R.id.player_play).performClick();
		idle();
		_waitFor(PlaybackState.PLAYING);
		_advance(1000);
		_assertPosition(6000);
		// The notification's first action also stops playback.
		shadowOf(_service()).getLastForegroundNotification().actions[0].actionIntent.send();
		idle();
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());

		// A different episode starts at 0, not at the previous position. Seeking to 50000 and
		// playing 9 s gives 59000, and one more second reaches the 60 s end.
		_tap(2);
		_waitFor(PlaybackState.PLAYING);
		_assertPosition(0);
		_player.seek(50000);
		idle();
		_waitFor(PlaybackState.PLAYING);
		_advance(9000);
		_assertPosition(59000);
		_advance(1000);
		_waitFor(PlaybackState.STOPPED);
	}

	@Test
	public void endedBeforeTheEndIsAnError() throws Exception {
		// Episode 2 said to last 90 s: its 30 s stream ends far too early
		_player.play(new Episode(new JSONObject("{episode_id: 2, user_id: 1, title: 'Second night', type: 'audio', author: {user_id: 1},"
			+ " length: 90000, like: false, site_url: 'x', download_enabled: true}")));
		idle();
		_waitFor(PlaybackState.PLAYING);
		// The stream ends at 30000 while the episode's length says 90000. Playback stops at that
		// position and the service leaves the foreground.
		_advance(30000);
		_waitFor(PlaybackState.STOPPED);
		_assertPosition(30000);
		assertTrue(shadowOf(_service()).isForegroundStopped());
	}

	@Test
	public void transientFocusLossResumesOnGainPermanentDoesNot() throws Exception {
		_tap(1);
		_waitFor(PlaybackState.PLAYING);
		_advance(2000);
		PlayerService service = _service();
		// A transient loss pauses, and regaining focus resumes at the same 2000 ms. After a
		// permanent loss, a later gain leaves playback stopped.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		_waitFor(PlaybackState.PLAYING);
		_assertPosition(2000);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
	}

	@Test
	public void stopWhilePausedByTransientLossReleasesAndDoesNotResume() throws Exception {
		_tap(1);
		_waitFor(PlaybackState.PLAYING);
		PlayerService service = _service();
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Stopping during a transient pause releases the foreground state, and the later gain must
		// not restart playback.
		_player.stop();
		idle();
		assertTrue(shadowOf(service).isForegroundStopped());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertEquals(PlaybackState.STOPPED, _player.getPlaybackState());
	}

	@Test
	public void drawerOpensOnLoadingAndWithButtonsClosesWithBack() throws Exception {
		DrawerLayout drawer = (DrawerLayout) _view(R.id.main_layout);
		// Before anything loads the right drawer is locked closed. Loading opens it, the
		// action-bar buttons close and reopen it, and back closes it.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
		_tap(1);
		settleDrawer(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		_view(R.id.actionbar_button_player_close).performClick();
		settleDrawer(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		_view(R.id.actionbar_button_player_open).performClick();
		settleDrawer(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		_main.onBackPressed();
		settleDrawer(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
	}

	@Test
	public void likeToggleGoesThroughTheApi() throws Exception {
		// Login and episode loading run concurrently, and the wait needs both done before the like
		// button is used.
		Managers.getManager(UserManager.class).loginWithFacebook("fbtoken:1002:Ben Listener");
		_tap(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return Managers.getManager(UserManager.class).isUserLogged() && _player.getLoadingState() == LoadingState.LOADED; }
		});
		final CompoundButton like = (CompoundButton) _view(R.id.player_like);
		like.performClick();
		// The toggle does not flip ahead of the API: it stays unchecked until the answer arrives,
		// and then the episode's like flag is true. A second click clears it the same way.
		assertFalse(like.isChecked());	// until the API answers
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return like.isChecked(); }
		});
		assertTrue(_player.getCurrentEpisode().getLike());
		like.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return !like.isChecked(); }
		});
	}

	@Test
	@Config(shadows = HalfLevelVisualizer.class)
	public void liveLevelFollowsTheWaveform() throws Exception {
		_tap(0);
		_waitFor(PlaybackState.PLAYING);
		ProgressBar level = (ProgressBar) _view(R.id.player_level);
		assertEquals(View.VISIBLE, level.getVisibility());
		// Advances the clock in 100 ms steps, up to 100 rounds, until the meter reads 50; the
		// short sleep lets background threads run between steps.
		for (int i = 0; i < 100 && level.getProgress() != 50; i++) {
			_advance(100);
			Thread.sleep(10);
		}
		assertEquals(50, level.getProgress());
		_player.stop();
		idle();
		// Stopping resets the meter to 0 at once.
		assertEquals(0, level.getProgress());

		// A stream error stops the waveform; resuming the same episode starts it again
		ApiServer.stop();
		// With the server down, play fails into STOPPED. After a restart the same button resumes
		// that episode and the meter climbs back to 50.
		_view(R.id.player_play).performClick();
		idle();
		_waitFor(PlaybackState.STOPPED);
		ApiServer.start();
		_view(R.id.player_play).performClick();
		idle();
		_waitFor(PlaybackState.PLAYING);
		for (int i = 0; i < 100 && level.getProgress() != 50; i++) {
			_advance(100);
			Thread.sleep(10);
		}
		assertEquals(50, level.getProgress());
	}

	@Test
	public void nativePlayerPlaysStopsResumesAndEnds() {
		Context app = RuntimeEnvironment.getApplication();
		// Registers media info for this exact URL so ShadowMediaPlayer can prepare it: 2000 ms
		// long, with no preparation delay.
		String url = CustomAppConfig.getCurrent().getApiBaseUrl() + "/episodes/2/audio?offset=0";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		NativeAudioPlayer player = new NativeAudioPlayer(app, url, false);
		final List<AudioPlayer.State> states = new ArrayList<AudioPlayer.State>();
		player.setListener(new AudioPlayerListener() {
			public void onAudioPlayerStateChange(AudioPlayer p, AudioPlayer.State state) { states.add(state); }
		});
		// prepare followed by idle passes through PREPARING to READY_TO_PLAY before play is
		// called.
		player.prepare();
		idle();
		player.play();
		_advance(1000);
		// Stop keeps the position at 1000, and the second play resumes there. Another 1000 ms
		// reaches the 2000 ms end, which adds ENDED to the recorded states.
		player.stop();
		assertEquals(1000, player.getCurrentPosition());
		player.play();
		_advance(1000);
		assertEquals(asList(AudioPlayer.State.PREPARING, AudioPlayer.State.READY_TO_PLAY, AudioPlayer.State.PLAYING,
			AudioPlayer.State.STOPPED, AudioPlayer.State.PLAYING, AudioPlayer.State.ENDED), states);
	}
}
