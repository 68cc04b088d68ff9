/*
 * Robolectric tests for the Facebook login flow. They cover LoginActivity's wall and Facebook
 * steps, how MainActivity's menu and BaseFragment.ensureLogin react to signing in and out, and
 * whether the signed-in user survives an application restart. Session's test hooks choose which
 * Facebook user, and which declined permissions, the next login reports. resetFacebook clears the
 * active session around every test. Server-side outcomes such as refusal and verification come
 * from the ApiServer stub.
 */
package com.telmezo.custom.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.telmezo.custom.AppTest;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.ApiServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends AppTest {

	/**
	 * Runs both before and after each test, so a session opened in one test cannot leak into the
	 * next even when it fails, and user 1002 is the default each time.
	 */
	@Before @After
	public void resetFacebook() {
		Session.setActiveSession(null);
		Session.setStandInUser("1002", "Ben Listener");
	}

	private static UserManager _users() {
		return Managers.getManager(UserManager.class);
	}

	/** LoginActivity (as the Login item or ensureLogin starts it) on its Facebook step, the stand-in's user loaded. */
	private static LoginActivity _facebookStep(Intent intent) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// Pressing sign-in on the wall moves to the Facebook step, and idling lets the session
		// open and the profile load.
		login.findViewById(R.id.login_wall_signin_button).performClick();
		idle();
		return login;
	}

	private static String _text(LoginActivity login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	/**
	 * Signs in through UserManager directly, bypassing the activity, and waits for the
	 * asynchronous login to finish.
	 */
	private static void _signIn(String fbToken) throws Exception {
		_users().loginWithFacebook(fbToken);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return _users().isUserLogged(); }
		});
	}

	private static void _waitFinished(final LoginActivity login) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return login.isFinishing(); }
		});
	}

	/** Menu visibility as MenuActivity prepares it: {login, logout}. */
	private static boolean[] _menu(MainActivity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return new boolean[] { menu.findItem(R.id.menu_login).isVisible(), menu.findItem(R.id.menu_logout).isVisible() };
	}

	@Test
	public void signInFromTheLoginMenuItem() throws Exception {
		MainActivity main = launchMain();
		// A RoboMenuItem that carries only the id is enough for onOptionsItemSelected to dispatch.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		// The intent MainActivity started is used to build a real LoginActivity.
		LoginActivity login = _facebookStep(shadowOf(main).getNextStartedActivity());
		assertEquals("Ben Listener", _text(login, R.id.login_step_facebook_profile_name));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_step_facebook_logout_button).getVisibility());

		login.findViewById(R.id.login_step_facebook_login_button).performClick();
		_waitFinished(login);
		// Facebook user 1002 maps to API user id 2, and the menu then shows logout instead of
		// login.
		assertEquals(LoginActivity.RESULT_USER_SIGNIN, shadowOf(login).getResultCode());
		assertEquals(2, _users().getUser().getUserId());
		assertArrayEquals(new boolean[] { false, true }, _menu(main));
	}

	@Test
	public void declinedRequiredPermissionStopsButDeclinedOptionalDoesNot() throws Exception {
		// The extra arguments are declined permissions. With email declined the login stops, the
		// buttons return and nobody is signed in. Declining only publish_actions still signs in.
		Session.setStandInUser("1003", "Cleo Listener", "email", "publish_actions");
		LoginActivity login = _facebookStep(null);
		login.findViewById(R.id.login_step_facebook_login_button).performClick();
		idle();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_step_facebook_buttons).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_step_facebook_waiting_spinner).getVisibility());
		assertFalse(_users().isUserLogged());

		Session.setStandInUser("1003", "Cleo Listener", "publish_actions");
		login.findViewById(R.id.login_step_facebook_login_button).performClick();
		_waitFinished(login);
		assertEquals(3, _users().getUser().getUserId());
	}

	@Test
	public void signInRefusedByTheApiShowsTheMessage() throws Exception {
		// The stub server refuses this Facebook id. The refusal arrives as a toast, the spinner
		// hides, the buttons return and the activity stays open.
		Session.setStandInUser("666", "Mallory");
		final LoginActivity login = _facebookStep(null);
		login.findViewById(R.id.login_step_facebook_login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
		});
		assertEquals("This Facebook account may not sign in", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.login_step_facebook_waiting_spinner).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_step_facebook_buttons).getVisibility());
		assertFalse(login.isFinishing() || _users().isUserLogged());
	}

	@Test
	public void recreatedOnTheFacebookStepStaysThereAndSignsIn() throws Exception {
		// recreate() rebuilds the activity as after a configuration change; it must come back on
		// the Facebook step with the profile loaded, not on the wall.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		controller.get().findViewById(R.id.login_wall_signin_button).performClick();
		idle();
		LoginActivity login = controller.recreate().get();
		idle();
		assertEquals("Ben Listener", _text(login, R.id.login_step_facebook_profile_name));
		login.findViewById(R.id.login_step_facebook_login_button).performClick();
		_waitFinished(login);
		assertEquals(LoginActivity.RESULT_USER_SIGNIN, shadowOf(login).getResultCode());
	}

	@Test
	public void switchUserResetsTheSession() throws Exception {
		LoginActivity login = _facebookStep(null);
		// The session the Facebook step opened. The logout button closes it and opens a new one
		// for the user now configured, 1003.
		Session first = Session.getActiveSession();
		Session.setStandInUser("1003", "Cleo Listener");
		login.findViewById(R.id.login_step_facebook_logout_button).performClick();
		idle();
		assertEquals(SessionState.CLOSED, first.getState());
		assertTrue(Session.getActiveSession() != first && Session.getActiveSession().isOpened());
		assertEquals("Cleo Listener", _text(login, R.id.login_step_facebook_profile_name));
	}

	@Test
	public void signOutForgetsTheUserAndResetsTheMenu() throws Exception {
		MainActivity main = launchMain();
		_signIn("fbtoken:1002:Ben Listener");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		idle();
		assertFalse(_users().isUserLogged());
		assertArrayEquals(new boolean[] { true, false }, _menu(main));
		// Re-running Application.onCreate simulates a restart; a signed-out user must not be
		// reloaded from storage.
		RuntimeEnvironment.getApplication().onCreate();
		assertNull(_users().getUser());
	}

	/**
	 * onEventMainThread follows EventBus's naming rule for delivery on the main thread; the
	 * listener keeps the last updated user.
	 */
	public static class UpdateListener {
		public User user;
		public void onEventMainThread(UserUpdateSuccessEvent e) { user = e.getUser(); }
	}

	@Test
	public void signedInUserSurvivesRestartAndSyncs() throws Exception {
		launchMain();
		_signIn("fbtoken:2001:Dora New");
		int id = _users().getUser().getUserId();
		assertFalse(_users().getUser().isVerified());
		// Verifies the user on the server only, so the local copy stays unverified until a sync.
		ApiServer.admin("/users/" + id + "/verify");

		// After the simulated restart the user is restored from storage. Launching MainActivity
		// then refreshes it from the server, which is announced by UserUpdateSuccessEvent.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(id, _users().getUser().getUserId());
		final UpdateListener listener = new UpdateListener();
		EventBus.getDefault().register(listener);
		launchMain();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return listener.user != null; }
		});
		assertTrue(listener.user.isVerified() && _users().getUser().isVerified());
	}

	/**
	 * Minimal BaseFragment that exposes ensureLogin and records the callback as {id, payload text,
	 * ok, user id}. The callback dereferences user, so it is only used where the flow ends signed
	 * in.
	 */
	public static class Probe extends BaseFragment {
		public Object[] result;
		public String getAnalyticsViewName() { return "/probe"; }
		public void ensure(int id, Bundle payload) { ensureLogin(id, payload); }
		protected void onEnsureLoginResult(int id, Bundle payload, boolean ok, User user) {
			result = new Object[] { id, payload.getString("text"), ok, user.getUserId() };
		}
	}

	@Test
	public void ensureLoginSignedOutThenSignedIn() throws Exception {
		MainActivity main = launchMain();
		Probe probe = new Probe();
		main.getSupportFragmentManager().beginTransaction().add(probe, "probe").commit();
		main.getSupportFragmentManager().executePendingTransactions();
		Bundle payload = new Bundle();
		payload.putString("text", "hi");

		// Signed out, ensureLogin starts LoginActivity for a result. The probe hears back only
		// after MainActivity receives LoginActivity's result code and intent, with the same id and
		// payload returned.
		probe.ensure(7, payload);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		_signIn("fbtoken:1002:Ben Listener");
		_waitFinished(login);
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertArrayEquals(new Object[] { 7, "hi", true, 2 }, probe.result);

		probe.ensure(8, payload);	// answered at once, no LoginActivity
		assertArrayEquals(new Object[] { 8, "hi", true, 2 }, probe.result);
	}
}
