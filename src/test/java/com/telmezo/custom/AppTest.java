/*
 * Base for Robolectric tests that drive the real activities: before each test it starts and resets
 * ApiServer, and the helpers step the main looper by hand, because Robolectric only runs posted
 * work when told to. waitFor alternates idling with short sleeps so that answers produced on
 * background threads get posted and processed; launchMain builds LaunchActivity, waits until it
 * finishes, then builds MainActivity from the intent it started.
 */
package com.telmezo.custom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.telmezo.stubs.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the real Application (TestCustomApplication hosts the player service
 * and gives each test a new event bus) against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	
	@Before
	public void startApi() throws Exception {
		ApiServer.start();
		// Reset runs before every test, so data left by an earlier test does not carry over.
		ApiServer.reset();
	}
	
	/** Runs what is due on the main looper and hands started-service intents to the player service. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		TestCustomApplication.handStartedIntents();
	}
	
	/** Idles until the condition holds (the API answers on background threads), or fails after ~5 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) return;
			// Sleeping gives the background API threads time to work before the next idle.
			Thread.sleep(10);
		}
		fail("timed out waiting for " + condition);
	}
	
	/** Starts LaunchActivity like a user does, and the MainActivity it opens once the show is loaded. */
	protected static MainActivity launchMain() throws Exception {
		final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return launch.isFinishing(); }
		});
		// The intent LaunchActivity passed to startActivity, as recorded by its shadow.
		Intent intent = shadowOf(launch).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}
	
	/** DrawerLayout 23.2.1 settles only in computeScroll during a draw, which Robolectric does not do by itself. */
	protected static void settleDrawer(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		idle();
	}
}
