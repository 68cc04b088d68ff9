/*
 * Main screen that hosts a root content frame plus a right-hand drawer holding the player
 * fragment, and keeps the drawer, its lock mode, the action bar open/close buttons and the
 * _playerVisible flag in step. Changes come from three places: PlayerLoadingChangeEvent delivered
 * through the event bus that MenuActivity registers in onStart, drawer gestures via
 * DrawerChangeListener, and the action bar buttons. All of them end in _openPlayer/_closePlayer or
 * _onPlayerOpened/_onPlayerClosed, which refresh the buttons, tell the player fragment whether it
 * is shown and update analytics. The button updates dereference views found in onCreateActionBar,
 * so they rely on it having run first.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.PlayerFragment;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

public class MainActivity extends MenuActivity {
	private HockeyAppService _hockeyApp;
    private DrawerLayout _drawerLayout;
    private PlayerManager _playerManager;
    private PlayerFragment _playerFragment;
    /**
     * True while the drawer counts as showing; _openPlayer/_closePlayer set it before the drawer
     * animates, and the drawer callbacks set it again once the animation ends.
     */
    private boolean _playerVisible = false;
    private View _actionBarNormal;
    private View _actionBarRefresh;
    private ImageButton _actionBarPlayerCloseButton, _actionBarPlayerOpenButton;
    private TextView _actionBarTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        _playerManager = Managers.getManager(PlayerManager.class);
        
        // Set up HockeyApp
		CustomAppConfig appConfig = CustomAppConfig.getCurrent();
		_hockeyApp = new HockeyAppService(
			this, 
			appConfig, 
			appConfig.isHockeyAppCrashEnabled(), 
			appConfig.isHockeyAppUpdateEnabled()
		);
		
		_hockeyApp.checkForUpdates();
		
        
        // Setup drawer
        _drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        // Routes swipe-driven opens and closes into the same state updates as the buttons, so the
        // flag also follows gestures.
        _drawerLayout.setDrawerListener(new DrawerChangeListener());
        
        // Setup player 
        _playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_drawer);
        
        // After the activity is recreated, the fragment manager has already restored the player
        // fragment, so a new one is added only when none exists; adding another would duplicate
        // it.
        if (_playerFragment == null) {
        	_playerFragment = new PlayerFragment();
        	
        	getSupportFragmentManager().beginTransaction()
        		.replace(R.id.main_drawer, _playerFragment)
        		.commit();
        }
        
        // Show the default fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        
        // A restored content fragment is kept and only tracking is refreshed; on a fresh start
        // ShowFragment becomes the root content.
        if (currentFragment != null) {
            updateAnalyticsTracking();
        }
        else {
        	_switchRootContent(new ShowFragment());
        }
    }
    
    @Override
    protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
    	super.onCreateActionBar(actionBar, savedInstanceState);
    	
    	// Custom layout
        actionBar.setCustomView(R.layout.actionbar_main);
        
        // Get views references
        _actionBarNormal = actionBar.getCustomView().findViewById(R.id.actionbar_normal);
        _actionBarRefresh = actionBar.getCustomView().findViewById(R.id.actionbar_refresh);
        // These references stay null until this method runs; setActionBarState checks for that,
        // but _updatePlayerButton does not.
        _actionBarPlayerCloseButton = (ImageButton)actionBar.getCustomView().findViewById(R.id.actionbar_button_player_close);
        _actionBarPlayerOpenButton = (ImageButton)actionBar.getCustomView().findViewById(R.id.actionbar_button_player_open);
        _actionBarTitle = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_main_title);
        
        // Listen to click events
        _actionBarPlayerCloseButton.setOnClickListener(new PlayerCloseButtonListener());
        _actionBarPlayerOpenButton.setOnClickListener(new PlayerOpenButtonListener());
        
        // Update texts
        _actionBarTitle.setText(CustomAppConfig.getCurrent().getStoreAppName());
    }
    
    @Override 
    protected BaseFragment _getCurrentlyVisibleFragment() {
		// Returns the player fragment while the drawer counts as visible, otherwise whatever sits
		// in the main frame, which is null if the frame is empty.
		return _playerVisible ? 
			_playerFragment : 
			(BaseFragment)getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }
    
    @Override
    protected void onStart() {
        // super.onStart registers this activity on the event bus, so the replayed loading event
        // below goes through the same handler as live ones; a replayed LOADING state opens the
        // drawer.
        super.onStart();
        
        // Sync the user
        Managers.getManager(UserManager.class)
        	.syncUser(false);
        
        // Sync the data
        Managers.getManager(DataManager.class)
        	.syncData(false);
        
        // Initial sync of player state
		onEventMainThread(new PlayerLoadingChangeEvent(
			_playerManager.getLoadingState(), 
			_playerManager.getCurrentEpisode()
		));
		
		// Update locked mode (open/close)
		_updatePlayerLockState();
		
       	// Posting defers the check until the drawer has been laid out, so isDrawerOpen reflects
       	// the restored drawer position and the flag and buttons are resynced to it.
       	_drawerLayout.post(new DeferredDrawerSyncState());
       	
       	// Check for HockeyApp crashes
       	_hockeyApp.checkForCrashes();
    }
    
    
    
  
    @Override 
	public void onBackPressed() {
    	// Give the player fragment the priority
		if (_playerVisible && _playerFragment != null && _playerFragment.onBackPressed()) {
			// The player fragment consumed the press, so nothing else reacts.
			return;
		}
		
		// If the player is open, close it
		if (_playerVisible) {
			// With the player open, a back press closes the drawer instead of leaving the screen.
			_closePlayer();
			return;
		}
		
		// Then pass the event down to current fragment
		BaseFragment mainFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.main_frame);
		
		if (mainFragment != null && mainFragment.onBackPressed()) {
			return;
		}
		
		// Otherwise default behaviour
		super.onBackPressed();
    }
    
    
    
    
    /**
     * Shows exactly the view matching the state and hides the other; it does nothing until the
     * action bar views have been found.
     */
    public void setActionBarState(ActionBarState state) {
    	if (_actionBarNormal != null && _actionBarRefresh != null) {
    		_actionBarNormal.setVisibility(state == ActionBarState.NORMAL ? View.VISIBLE : View.GONE);
    		_actionBarRefresh.setVisibility(state == ActionBarState.REFRESH ? View.VISIBLE : View.GONE);
    	}
    }
    
    
    
    
    /**
     * The flag and buttons change immediately; when the animation finishes, onDrawerOpened runs
     * _onPlayerOpened and repeats the same updates.
     */
    protected void _openPlayer() {
    	_playerVisible = true;
    	
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    	_drawerLayout.openDrawer(Gravity.RIGHT);
    }
    
    protected void _closePlayer() {
    	_playerVisible = false;
    	
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    	_drawerLayout.closeDrawer(Gravity.RIGHT);
    }
    
    /**
     * Pops every back-stack entry so the new fragment becomes the only root content, then runs the
     * transaction at once so the main frame already holds it when tracking is updated.
     */
    private void _switchRootContent(Fragment fragment) {
    	FragmentManager manager = getSupportFragmentManager();
    	
		// Clean up the backstack
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		// Switch fragments
		manager.beginTransaction()
			.replace(R.id.main_frame, fragment)
			.commit();
		
		manager.executePendingTransactions();
		
		// Update analytics tracking
		updateAnalyticsTracking();
    }
    
    /**
     * While nothing is loaded, the right drawer is locked closed and cannot be swiped open; every
     * other loading state unlocks it.
     */
    private void _updatePlayerLockState() {
    	if (_playerManager.getLoadingState() != LoadingState.UNLOADED) {
    		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    	}
    	else {
    		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    	}
    }

    /**
     * The open button appears only when the drawer is hidden and something is loaded; the close
     * button appears only while the drawer is visible.
     */
    private void _updatePlayerButton() {
    	if (_playerVisible) {
    		_actionBarPlayerOpenButton.setVisibility(View.GONE);
    		_actionBarPlayerCloseButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		_actionBarPlayerOpenButton.setVisibility(_playerManager.getLoadingState() == LoadingState.UNLOADED ? View.GONE : View.VISIBLE);
    		_actionBarPlayerCloseButton.setVisibility(View.GONE);
    	}
    }
    
    private void _onPlayerOpened() {
    	_playerVisible = true;
    	
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    }
    
    private void _onPlayerClosed() {
    	_playerVisible = false;
    	
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    }
    
    /**
     * The visible hint tells the player fragment whether it is actually on screen, which matters
     * because the drawer keeps it attached while closed.
     */
    protected void _onPlayerVisibilityChange() {
    	// Notify the fragment
    	if (_playerFragment != null) {
    		_playerFragment.setUserVisibleHint(_playerVisible);
    	}
    	
		// Update analytics tracking
		updateAnalyticsTracking();
    }
    
    
    
    
	/**
	 * Player changed its state (linked to PlayerManager as it may be fired not only
	 * from interaction with the player panel itself)
	 */
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		// Every state change refreshes the buttons and the lock. For example, state LOADING shows
		// the open button, unlocks the drawer and then opens it, whereas UNLOADED hides the button
		// and locks the drawer closed without closing it.
		_updatePlayerButton();
		_updatePlayerLockState();
		
		// Open the player on loading
		if (event.getState() == LoadingState.LOADING) {
			_openPlayer();
		}
	}

	
	
	
    /**
     * Show the updated show title in the action bar
     */
    public void onEventMainThread(ShowUpdateSuccessEvent event) {
    	// Replaces the store app name set in onCreateActionBar with the updated show's title.
    	_actionBarTitle.setText(event.getShow().getTitle());
    }
    
    
    
    
    
    //
    // Private classes
    //
    
	private class DrawerChangeListener implements DrawerLayout.DrawerListener {

		/**
		 * Slide and state changes are ignored; only the completed open and close events matter.
		 */
		@Override
		public void onDrawerStateChanged(int newState) {}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {}

		@Override
		public void onDrawerOpened(View drawerView) {
			_onPlayerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			_onPlayerClosed();
		}
    	
    }
    
    private class PlayerCloseButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_closePlayer();
		}
    }
    
    private class PlayerOpenButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_openPlayer();
		}
    }
    
	/**
	 * Reads the real drawer position and applies the matching open or closed handler.
	 */
	private class DeferredDrawerSyncState implements Runnable {
		@Override
		public void run() {
			if (_drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				_onPlayerOpened();
			}
			else {
				_onPlayerClosed();
			}
		}
	}
	

	
	/**
	 * The two action bar layouts that setActionBarState switches between.
	 */
	public static enum ActionBarState { 
		NORMAL, 
		REFRESH
	}
}
