/*
 * Covers the launch path: a first start that loads the show and opens MainActivity with its title,
 * a failed load with the server down that shows an error and a retry button, and a restart that
 * reuses stored data with no server at all.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.stubs.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class LaunchTest extends AppTest {
	
	private static String _title(MainActivity main) {
		// The title lives in the action bar's custom view, not in the standard title.
		return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_main_title)).getText().toString();
	}
	
	@Test
	public void firstLaunchOpensMainWithTheShowTitle() throws Exception {
		MainActivity main = launchMain();
		
		DataManager data = Managers.getManager(DataManager.class);
		// Loading must have reached INITIALIZED and fetched the show from ApiServer.
		assertEquals(DataManager.State.INITIALIZED, data.getState());
		assertEquals("Late Night Talk", data.getShow().getTitle());
		assertEquals(data.getShow().getTitle(), _title(main));
	}
	
	@Test
	public void failedFirstLoadShowsErrorAndRetryOpensMain() throws Exception {
		// Stopping the server first makes the initial load fail.
		ApiServer.stop();
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		final View retry = launch.findViewById(R.id.launch_retry);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return retry.getVisibility() == View.VISIBLE; }
		});
		assertEquals(View.VISIBLE, launch.findViewById(R.id.launch_error).getVisibility());
		// A failed load must not start MainActivity.
		assertNull(shadowOf(launch).getNextStartedActivity());
		
		ApiServer.start();
		retry.performClick();
		// Checked right after the click and before any idle, so the button must hide
		// synchronously.
		assertEquals(View.GONE, retry.getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return launch.isFinishing(); }
		});
		assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void secondLaunchStartsFromTheCachedData() throws Exception {
		launchMain();
		
		// A new process over the same stored preferences, with the API down: the launcher opens
		// the main screen at once
		ApiServer.stop();
		// Re-running onCreate repeats the application's start-up while the preferences stored by
		// the first launch remain.
		RuntimeEnvironment.getApplication().onCreate();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Finishing during setup, with no idle at all, shows that MainActivity is started at once
		// from cached data.
		assertTrue(launch.isFinishing());
		
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		assertEquals("Late Night Talk", _title(main));
	}
}
