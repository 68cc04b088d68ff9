package com.telmezo.custom.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.events.UserSignInSuccessEvent;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The Login activity.
 * 
 * This activity must be started expecting a result. When the user is successfully
 * authenticated, this activity returns {@link RESULT_USER_SIGNIN} result code, if 
 * the user cancelled the authentication it returns {@link RESULT_USER_CANCELED}.
 * 
 */
public class LoginActivity extends BaseActivity {
	
	private final Logger _logger;
	private View _loadingView;
	
	/**
	 * The activity returned because the user has been authenticated.
	 */
	public static final int RESULT_USER_SIGNIN = 2;
	
	/**
	 * The activity returned because the user cancelled the authentication flow.
	 */
	public static final int RESULT_USER_CANCELED = 3;

	public LoginActivity() {
		super();
		_logger = LoggerFactory.getLogger(LoginActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancellation is the default result, so any exit except a successful sign-in reports
		// RESULT_USER_CANCELED. The sign-in handler overwrites it.
		setResult(RESULT_USER_CANCELED, getIntent());
		// This slide-in from the bottom is mirrored by the slide-out in finish().
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.hold);
		setContentView(R.layout.activity_login);
		
		// A recreated activity gets its login steps back from the fragment manager.
		if(savedInstanceState == null)
			switchRootContent(new LoginWallFragment());

		_loadingView = findViewById(R.id.login_loading);
		
		EventBus.getDefault().register(this);
	}
	
	/**
	 * @see com.telmezo.custom.BaseActivity#onCreateActionBar(android.support.v7.app.ActionBar, android.os.Bundle)
	 */	
	@Override
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		super.onCreateActionBar(actionBar, savedInstanceState);
		
		actionBar.setCustomView(R.layout.actionbar_login);
	}


	/**
	 * Replace any existing fragments
	 *
	 * @param fragment The fragment to switch to.
	 */
	public void switchRootContent(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack, so the new fragment
		// becomes the only entry.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction()
			.replace(R.id.login_frame, fragment)
			.commit();
			
		// Running the commit synchronously ensures login_frame already holds the new fragment when
		// analytics tracking is updated.
		fm.executePendingTransactions();
		updateAnalyticsTracking();
	}

	/**
	 * Add new fragment above existing fragments
	 * 
	 * @param fragment The fragment to switch to.
	 */
	public void switchContent(BaseFragment fragment) {
		// Requests for the fragment already shown are ignored, so it is not stacked twice.
		if(fragment.equals(getSupportFragmentManager().findFragmentById(R.id.login_frame))) {
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		// The order is enter, exit, pop-enter, pop-exit, so Back reverses the slide.
		transaction.setCustomAnimations(
				R.animator.slide_in_right, 
				R.animator.slide_out_left, 
				R.animator.slide_in_left, 
				R.animator.slide_out_right);

		transaction
			.replace(R.id.login_frame, fragment)
			.addToBackStack(null)
			.commit();

		fm.executePendingTransactions();	
		updateAnalyticsTracking();
	}
	
	/**
	 * @see android.app.Activity#finish()
	 */	
	@Override
	public void finish() {
		super.finish();
		
		// This must follow super.finish() to replace the default exit transition with the
		// slide-out to the bottom.
		overridePendingTransition(0, R.animator.slide_out_bottom);
	}

	/**
	 * Show loading.
	 */	
	public void showLoading() {
		_loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide loading.
	 */	
	public void hideLoading() {
		_loadingView.setVisibility(View.GONE);
	}

	/**
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */	
	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate. Unregistering before super.onDestroy()
		// stops sign-in events from reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}
	
	/**
	 * Returns the fragment currently shown in the login frame.
	 * 
	 * @see com.telmezo.custom.BaseActivity#_getCurrentlyVisibleFragment()
	 */	
	@Override
	protected BaseFragment _getCurrentlyVisibleFragment() {
		return (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.login_frame);
	}
	
	/**
	 * @param event The event fired when an user is successfully authenticated.
	 */	
	public void onEventMainThread(UserSignInSuccessEvent event) {
		_logger.info(String.format("Authenticated user %d via %s", event.getUser().getUserId(), event.getChannel().toString()));
		
		setResult(RESULT_USER_SIGNIN, getIntent());
		
		finish();
	}
}
