/*
 * Robolectric tests that drive MainActivity's show screen against the ApiServer stub. Each test
 * launches the activity with AppTest's launchMain and uses waitFor to wait until the episode list
 * holds three rows and the action bar's refresh view is gone. It then acts through UserManager,
 * DataManager or the options menu and checks views, SharedPreferences or captured log text. Menus
 * are rebuilt for every check by running onCreateOptionsMenu and onPrepareOptionsMenu on a fresh
 * RoboMenu, so item visibility always reflects the current user. Tests that read log text point
 * System.err at an in-memory buffer, and the @After hook puts the real stream back.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.ApiServer;

import net.hockeyapp.android.UpdateManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The show screen, data sync, menu, help, analytics and HockeyApp. */
public class ShowScreenTest extends AppTest {
	/**
	 * Kept so restoreErr can reinstate the original stream after a test has redirected System.err
	 * into _log.
	 */
	private final PrintStream _err = System.err;
	/**
	 * Receives text only while System.setErr points at it; reset() empties it between steps so a
	 * line logged earlier cannot satisfy a later check.
	 */
	private final ByteArrayOutputStream _log = new ByteArrayOutputStream();	// slf4j-simple's System.err
	private MainActivity _main;
	
	/**
	 * JUnit runs this even when an assertion fails, so a redirected System.err never carries over
	 * into the next test.
	 */
	@After
	public void restoreErr() { System.setErr(_err); }
	
	private static DataManager _data() { return Managers.getManager(DataManager.class); }
	private static UserManager _user() { return Managers.getManager(UserManager.class); }
	/**
	 * The same preferences file that CustomUserConfig is built on in
	 * helpWithoutHelpEmailIsHiddenAndFails, and the one where the spcLastDataSync key is read and
	 * written.
	 */
	private static SharedPreferences _prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0); }
	/**
	 * Searches only the action bar's custom view, which holds the refresh and normal states, the
	 * main title and the player close button.
	 */
	private View _bar(int id) { return _main.getSupportActionBar().getCustomView().findViewById(id); }
	private String _text(int id) { return ((TextView) _main.findViewById(id)).getText().toString(); }
	private ListView _list() { return (ListView) _main.findViewById(R.id.show_episodes); }
	
	/**
	 * Ready means the initial load has finished: three episodes are listed and the refresh view is
	 * GONE. Tests that inspect text or menus rely on this state.
	 */
	private void _launch() throws Exception {
		_main = launchMain();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _list().getCount() == 3 && _bar(R.id.actionbar_refresh).getVisibility() == View.GONE; }
		});
	}
	
	/**
	 * Login completes asynchronously, so this blocks until isUserLogged turns true; the argument
	 * is appended to the fbtoken: prefix.
	 */
	private static void _signIn(String fbUser) throws Exception {
		_user().loginWithFacebook("fbtoken:" + fbUser);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _user().isUserLogged(); }
		});
	}
	
	/**
	 * Polls because log lines are written from background work; contains matches anywhere in the
	 * text logged since the last reset.
	 */
	private void _waitLogged(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _log.toString().contains(text); }
		});
	}
	
	/**
	 * A new menu on every call, so visibility comes from the activity's current state and not from
	 * an earlier prepare pass.
	 */
	private Menu _menu() {
		Menu menu = new RoboMenu(_main);
		_main.onCreateOptionsMenu(menu);
		_main.onPrepareOptionsMenu(menu);
		return menu;
	}
	
	/**
	 * One flag per item, in the order login, logout, refresh, help; the message carries the index,
	 * so a wrong refresh item fails as "item 2".
	 */
	private void _assertMenu(boolean... visible) {
		Menu menu = _menu();
		int[] items = { R.id.menu_login, R.id.menu_logout, R.id.menu_refresh, R.id.menu_help };
		for (int i = 0; i < items.length; i++) assertEquals("item " + i, visible[i], menu.findItem(items[i]).isVisible());
	}
	
	/**
	 * Builds the menu the same way as _assertMenu, so even a hidden item is found and dispatched.
	 */
	private void _click(int item) { _main.onOptionsItemSelected(_menu().findItem(item)); }
	
	@Test
	public void showScreenShowsTheShowAndReloadsOnUpdate() throws Exception {
		_launch();
		assertEquals("Late Night Talk", _text(R.id.show_title));
		assertEquals("Ada Host", _text(R.id.show_author));
		// getView with a null convert view builds row 0 straight from the adapter, without needing
		// the list to be laid out.
		assertEquals("Live tonight", ((TextView) _list().getAdapter().getView(0, null, _list())).getText().toString());
		
		// Signing out makes DataManager post the show again: the screen reloads its episodes
		_user().logout();
		// Asserted right after logout with no idling, so the refresh view must appear
		// synchronously, before the reload finishes.
		assertEquals(View.VISIBLE, _bar(R.id.actionbar_refresh).getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _bar(R.id.actionbar_normal).getVisibility() == View.VISIBLE; }
		});
		// Once the normal bar is back, the reloaded list again holds all three episodes.
		assertEquals(3, _list().getCount());
	}
	
	@Test
	public void followToggleGoesThroughTheApiAndSignOutResetsIt() throws Exception {
		_signIn("1002:Ben Listener");
		_launch();
		final CompoundButton follow = (CompoundButton) _main.findViewById(R.id.show_follow);
		Callable<Boolean> checked = new Callable<Boolean>() {
			public Boolean call() { return follow.isChecked(); }
		};
		assertFalse(follow.isChecked());
		// The box turns checked only after the API answers, hence the wait. The show's author then
		// carries the fan flag.
		follow.performClick();
		waitFor(checked);
		assertTrue(_data().getShow().getAuthor().isFan());
		
		// Signing out clears both the toggle and the cached isFan flag at once, with no waiting.
		_click(R.id.menu_logout);
		assertFalse(follow.isChecked());
		assertFalse(_data().getShow().getAuthor().isFan());
		
		_signIn("1002:Ben Listener");	// the forced sync brings the follow back from the API
		waitFor(checked);
	}
	
	@Test
	public void syncRespectsTheWindowAndRefreshForcesIt() throws Exception {
		_signIn("1001:Ada Host");
		_launch();
		// The author renames the show on the site
		Field seed = ApiServer.class.getDeclaredField("_seed");
		seed.setAccessible(true);
		((JSONObject) seed.get(null)).getJSONObject("show").put("title", "New title");
		
		// syncData(false) respects the sync window. Right after launch it makes no request, so
		// after thirty idle rounds the cached title is unchanged.
		_data().syncData(false);
		for (int i = 0; i < 30; i++) { idle(); Thread.sleep(10); }
		assertEquals("Late Night Talk", _data().getShow().getTitle());
		
		// The refresh item forces a sync, and the new title reaches both the action bar and the
		// show header.
		_click(R.id.menu_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return "New title".equals(((TextView) _bar(R.id.actionbar_main_title)).getText().toString()); }
		});
		assertEquals("New title", _text(R.id.show_title));
	}
	
	@Test
	public void menuFollowsTheSignedInUser() throws Exception {
		_launch();
		// Signed out, only login and help show. A listener sees logout but not refresh. After
		// switching to the show's author (1001), refresh appears as well.
		_assertMenu(true, false, false, true);
		_signIn("1002:Ben Listener");
		_assertMenu(false, true, false, true);
		_click(R.id.menu_logout);
		_signIn("1001:Ada Host");
		_assertMenu(false, true, true, true);
	}
	
	@Test
	public void helpOpensAMailChooser() throws Exception {
		_signIn("1002:Ben Listener");
		_launch();
		_click(R.id.menu_help);
		// The help item starts a chooser that wraps a mailto intent; its body carries the show
		// title, the app version and the user id.
		Intent chooser = shadowOf(_main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Contact support", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@example.org", mail.getDataString());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Late Night Talk") && text.contains("Version: 1.0") && text.contains("User id: 2"));
	}
	
	@Test
	public void helpWithoutHelpEmailIsHiddenAndFails() throws Exception {
		// Stores application data with a null help_email and stamps the sync time as now. This is
		// the same window that kept the cached title in syncRespectsTheWindowAndRefreshForcesIt.
		CustomUserConfig config = new CustomUserConfig(_prefs());
		config.setUserApplicatonData(new UserApplicationData(new JSONObject("{application: {help_email: null}, show: {show_id: 10, title: T}}")));
		config.setLastDataSync(System.currentTimeMillis());
		_launch();
		// Help is hidden, yet dispatching it directly still answers, with a toast instead of a
		// chooser.
		_assertMenu(true, false, false, false);
		_click(R.id.menu_help);
		assertEquals("This app has no support email address", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void analyticsFollowTheVisibleScreen() throws Exception {
		// Redirected before launch so that the first screen's analytics line is captured.
		System.setErr(new PrintStream(_log, true));
		_launch();
		assertTrue(_log.toString().contains("Analytics view: /show"));
		
		// A tapped episode plays, and the player opens
		_log.reset();
		// Position 1 is the second row; its Episode is captured before the click so it can be
		// compared with what PlayerManager ends up playing.
		final Episode episode = (Episode) _list().getItemAtPosition(1);
		_list().performItemClick(null, 1, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return episode.equals(Managers.getManager(PlayerManager.class).getCurrentEpisode()); }
		});
		// The player view's analytics line is logged asynchronously, hence the wait.
		_waitLogged("Analytics view: /player");
		
		_log.reset();
		// Closing the player logs the show view again synchronously, so a plain assert follows.
		_bar(R.id.actionbar_button_player_close).performClick();
		assertTrue(_log.toString().contains("Analytics view: /show"));
	}
	
	@Test
	public void hockeyAppRegistersCrashesButNotUpdates() throws Exception {
		_launch();
		boolean searched = false;
		// Any log message under the HockeyApp tag that starts with the search text is enough to
		// pass.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HockeyApp")) {
			searched |= item.msg.startsWith("Looking for exceptions in: ");
		}
		assertTrue(searched);	// CrashManager.register looked for stored crash reports
		// A null static updateTask means the update check was never started.
		Field task = UpdateManager.class.getDeclaredField("updateTask");
		task.setAccessible(true);
		assertNull(task.get(null));
	}
	
	@Test
	public void failedSyncKeepsTheShow() throws Exception {
		System.setErr(new PrintStream(_log, true));
		_launch();
		Show show = _data().getShow();
		// With the stub server stopped, a forced sync fails. The manager must stay INITIALIZED and
		// keep the very same Show instance, so the header still shows the old title.
		ApiServer.stop();
		_data().syncData(true);
		_waitLogged("unable to sync data");
		assertEquals(DataManager.State.INITIALIZED, _data().getState());
		assertSame(show, _data().getShow());
		assertEquals("Late Night Talk", _text(R.id.show_title));
	}
	
	@Test
	public void unreadableSyncTimeIsResetAndSyncs() throws Exception {
		_launch();
		// A non-numeric sync time is removed at once, which the next assert checks synchronously.
		// The sync still runs, and when it succeeds it writes the key back.
		_prefs().edit().putString("spcLastDataSync", "yesterday").commit();
		_data().syncData(false);
		assertFalse(_prefs().contains("spcLastDataSync"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _prefs().contains("spcLastDataSync"); }
		});
	}
}
