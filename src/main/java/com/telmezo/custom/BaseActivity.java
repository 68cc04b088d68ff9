/*
 * Base for the app's activities. onCreate switches the support action bar to a custom view with no
 * title, then passes it to onCreateActionBar for subclasses to fill in. updateAnalyticsTracking
 * asks the subclass for its visible fragment and logs that fragment's analytics view name.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's activities: a custom action bar view, and analytics of the visible screen.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private final Logger _logger = LoggerFactory.getLogger(BaseActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses need a theme that provides an action bar, because the calls below use it
		// without a null check.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		onCreateActionBar(actionBar, savedInstanceState);
	}

	/**
	 * Runs at the end of onCreate, after the custom view is enabled and the title is hidden. The
	 * default does nothing.
	 */
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {}

	/**
	 * May return null, for example before any fragment is attached; nothing is reported then.
	 */
	protected abstract BaseFragment _getCurrentlyVisibleFragment();

	/**
	 * Reports the visible screen (no analytics service is set up, so it goes to the log).
	 */
	public void updateAnalyticsTracking() {
		BaseFragment fragment = _getCurrentlyVisibleFragment();

		if(fragment != null) {
			_logger.info("Analytics view: " + fragment.getAnalyticsViewName());
		}
	}
}
