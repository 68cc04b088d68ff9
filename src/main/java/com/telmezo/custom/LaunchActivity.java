/*
 * Gatekeeper screen. On every start it asks DataManager to initialise, listens for state events on
 * the main thread and shows the current state. As soon as the state is INITIALIZED, it moves on to
 * MainActivity and finishes itself. While loading, only the loading view shows; after a failure,
 * the error view and retry button show. Retry calls init again, and its state changes arrive
 * through the same event handler. Registration lasts from onStart to onStop, so a change made
 * while stopped is caught by the explicit state check in onStart.
 */
package com.telmezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.DataManagerStateChangeEvent;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/**
 * The launcher: MainActivity reads the show data unguarded, so it opens only once DataManager is
 * INITIALIZED. A failed first load shows an error with a retry.
 */
public class LaunchActivity extends Activity {
	private DataManager _dataManager;
	private View _loadingView;
	private View _errorView;
	private View _retryButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		
		_dataManager = Managers.getManager(DataManager.class);
		_loadingView = findViewById(R.id.launch_loading);
		_errorView = findViewById(R.id.launch_error);
		_retryButton = findViewById(R.id.launch_retry);
		
		// The listener is attached once here, and the button is only shown in the failed state.
		_retryButton.setOnClickListener(new RetryButtonListener());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// From the cache, init() reaches INITIALIZED at once, before the registration below
		_dataManager.init();
		
		EventBus.getDefault().register(this);
		
		// Reading the state after registering covers both the cached case, which is already
		// INITIALIZED, and changes that happened before registration. Later changes arrive through
		// onEventMainThread.
		_onStateChange(_dataManager.getState());
	}
	
	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	/**
	 * EventBus calls this on the main thread, so it may touch views and start activities.
	 */
	public void onEventMainThread(DataManagerStateChangeEvent event) {
		_onStateChange(event.getState());
	}
	
	private void _onStateChange(DataManager.State state) {
		if (state == DataManager.State.INITIALIZED) {
			startActivity(new Intent(this, MainActivity.class));
			// Finishing removes the launcher from the back stack, so pressing back in MainActivity
			// does not return here.
			finish();
			return;
		}
		
		// UNINITIALIZED here means the first load failed
		_loadingView.setVisibility(state == DataManager.State.INITIALIZING ? View.VISIBLE : View.GONE);
		_errorView.setVisibility(state == DataManager.State.UNINITIALIZED ? View.VISIBLE : View.GONE);
		_retryButton.setVisibility(state == DataManager.State.UNINITIALIZED ? View.VISIBLE : View.GONE);
	}
	
	private class RetryButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Re-runs the same load. The resulting loading, error or ready state is shown through
			// the state events, not here.
			_dataManager.init();
		}
	}
}
