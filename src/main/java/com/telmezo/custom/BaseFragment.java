/*
 * Base for the app's screens: each names itself for analytics, may consume back presses, and can
 * run a job behind sign-in. ensureLogin either reports at once or launches LoginActivity with the
 * payload attached. onActivityResult recognises the returned intent by that payload extra and
 * routes it to onEnsureLoginResult, which subclasses override.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/**
 * The app's screens: analytics name, back handling and the sign-in a job may need.
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * Extra key that marks an activity result as one of ensureLogin's; results without it are
	 * ignored below.
	 */
	private static final String LOGIN_PAYLOAD = "ensure_login_payload";

	public abstract String getAnalyticsViewName();

	/**
	 * @return true when the fragment handled the back press
	 */
	public boolean onBackPressed() {
		// The default leaves back handling to the activity.
		return false;
	}

	/**
	 * Calls onEnsureLoginResult at once when signed in, else after LoginActivity returns. The payload
	 * travels in LoginActivity's intent, which it returns as its result.
	 */
	protected void ensureLogin(int requestId, Bundle payload) {
		UserManager userManager = Managers.getManager(UserManager.class);

		// When already signed in, no activity starts and requestId only comes back as the id
		// passed to onEnsureLoginResult.
		if(userManager.isUserLogged()) {
			onEnsureLoginResult(requestId, payload, true, userManager.getUser());
		}
		else {
			startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra(LOGIN_PAYLOAD, payload), requestId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results of other activities lack the extra and pass through. Any result code other than
		// RESULT_USER_SIGNIN, such as backing out of login, gives succeded false together with
		// whatever user UserManager holds.
		if(data != null && data.hasExtra(LOGIN_PAYLOAD)) {
			onEnsureLoginResult(requestCode, data.getBundleExtra(LOGIN_PAYLOAD), resultCode == LoginActivity.RESULT_USER_SIGNIN, Managers.getManager(UserManager.class).getUser());
		}
	}

	/**
	 * The default does nothing. Subclasses compare loginRequestId with their own request
	 * constants.
	 */
	protected void onEnsureLoginResult(int loginRequestId, Bundle payload, boolean succeded, User user) {}
}
