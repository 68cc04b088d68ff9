/*
 * Click listener that opens a fixed url in whatever app handles ACTION_VIEW. Instances come only
 * from openUrlWithAuthentication, and the token is read from ApiManager at click time, so a
 * sign-in or sign-out after the listener was built still counts.
 */
package com.telmezo.lib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.managers.Managers;

/**
 * Opens a web page of the show's site in the browser.
 */
public class OpenExternalLinksOnClick implements View.OnClickListener {
	private final String _url;
	private final String _loginDigestUrl;
	private final Activity _activity;

	private OpenExternalLinksOnClick(String url, String loginDigestUrl, Activity activity) {
		_url = url;
		_loginDigestUrl = loginDigestUrl;
		_activity = activity;
	}

	/**
	 * A signed-in user goes through the login digest page (with their API token), which signs them
	 * in on the site and leads to the url.
	 */
	public static OpenExternalLinksOnClick openUrlWithAuthentication(String url, String loginDigestUrl, Activity activity) {
		return new OpenExternalLinksOnClick(url, loginDigestUrl, activity);
	}

	@Override
	public void onClick(View v) {
		Uri uri = Uri.parse(_url);
		String token = Managers.getManager(ApiManager.class).getAuthToken();
		// Without a token the plain url opens; with one, the digest url gets two query parameters,
		// token and url, each percent-encoded by appendQueryParameter.
		if(token != null) {
			uri = Uri.parse(_loginDigestUrl).buildUpon()
					.appendQueryParameter("token", token)
					.appendQueryParameter("url", _url)
					.build();
		}

		_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
