/*
 * First screen of the login flow. It inflates the wall layout, and a tap on its sign-in button
 * asks the hosting LoginActivity to swap in a LoginFacebookFragment with a read-permission list
 * and a publish-permission list.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_36265.R;

/**
 * The first login screen: a sign-in button that goes on to the Facebook login.
 */
public class LoginWallFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_wall, container, false);
		
		view.findViewById(R.id.login_wall_signin_button).setOnClickListener(new SignInButtonListener());
		
		return view;
	}

	@Override
	public String getAnalyticsViewName() {
		return "/login";
	}

	/**
	 * Casts the host to LoginActivity, so this fragment only works inside that activity; any other
	 * host throws ClassCastException.
	 */
	private class SignInButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Public profile and email are needed to sign in, publishing is only asked for
			((LoginActivity) getActivity()).switchContent(LoginFacebookFragment.newInstance(
				new String[] { "public_profile", "email" }, 
				new String[] { "publish_actions" }));
		}
		
	}
}
