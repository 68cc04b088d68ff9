/*
 * Base activity that owns the options menu and the event bus subscription for itself and its
 * subclasses. It registers on the default EventBus between onStart and onStop, so every
 * onEventMainThread handler here and in subclasses receives events only while the activity is
 * started. Menu item visibility is recomputed in onPrepareOptionsMenu from the login state and the
 * current show and app data; sign-in, sign-out and app update events invalidate the menu so that
 * it is recomputed. Item clicks dispatch to protected hooks that subclasses may override.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

public abstract class MenuActivity extends BaseActivity {
	private UserManager _userManager;
	private DataManager _dataManager;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // Cached here because onPrepareOptionsMenu reads both managers each time the menu is
        // prepared.
        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        
        // Register to the event bus (until the activity is stopped)
    	EventBus.getDefault().register(this);
    }
    
    /**
     * Unregistering before super.onStop stops event delivery to a stopped activity; registering
     * again in onStart assumes this always pairs with it.
     */
    @Override
    protected void onStop() {
        // Unregister from the event bus
        EventBus.getDefault().unregister(this);
        
        super.onStop();
    }
	
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu definition is kept under the layout resources; returning true lets the menu be
    	// displayed.
    	getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Show/hide the login menu item
    	MenuItem loginItem = menu.findItem(R.id.menu_login);
    	// Login and logout are mutually exclusive: exactly one of them is visible.
    	loginItem.setVisible(! _userManager.isUserLogged());
    	
    	// Show/hide the logout menu item
    	MenuItem logoutItem = menu.findItem(R.id.menu_logout);
    	logoutItem.setVisible(_userManager.isUserLogged());
    	
    	// Show/hide the refresh menu item
    	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
    	// Refresh is shown only to the show's author: the user must be logged in, the show must
    	// have an author, and the user id must equal the author's id (for example user 7 and
    	// author 7 shows it, while a missing author hides it).
    	refreshItem.setVisible(_userManager.isUserLogged() && _dataManager.getShow().getAuthor() != null && _userManager.getUser().getUserId() == _dataManager.getShow().getAuthor().getUserId());
    	
    	// Show/hide the help menu item
    	MenuItem helpItem = menu.findItem(R.id.menu_help);
    	// Help is offered only when the app data contains a support email address.
    	helpItem.setVisible(_dataManager.getApp().getHelpEmail() != null);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Defaults to true for the four items handled here; any other id is passed to the
    	// superclass and its result is returned.
    	boolean out = true;
    	
    	if (item.getItemId() == R.id.menu_login) {
    		_onMenuItemLoginClick();
    	}
    	else if (item.getItemId() == R.id.menu_logout) {
    		_onMenuItemLogoutClick();
    	}
    	else if (item.getItemId() == R.id.menu_help) {
    		_onMenuItemHelpClick();
    	}
    	else if (item.getItemId() == R.id.menu_refresh) {
    		_onMenuItemRefreshClick();
    	}
    	else {
    		out = super.onOptionsItemSelected(item);
    	}
    	
    	return out;
    }
    
	protected void _onMenuItemLoginClick() {
		startActivity(new Intent(this, LoginActivity.class));
    }
	
	protected void _onMenuItemLogoutClick() {
		Managers.getManager(UserManager.class).logout();
    }
    
    protected void _onMenuItemHelpClick() {
    	CustomAppSupportManager manager = Managers.getManager(CustomAppSupportManager.class);
    	
    	// The support email intent is built asynchronously; on success a chooser titled with
    	// support_title is started, and on failure the returned message is shown through
    	// NotificationsHelper.
    	manager.createSupportEmailIntent(new AsyncCallbackMainThread<Intent, String>(new AsyncCallbackBase<Intent, String>() {
    		@Override 
    		public void onSuccess(Intent intent) {
    			startActivity(Intent.createChooser(intent, getString(R.string.support_title)));
    		}
    		
    		@Override
    		public void onFailure(String exception) {
    			NotificationsHelper.showNotification(getApplicationContext(), exception);
    		}
    	}));
    }
    
    protected void _onMenuItemRefreshClick() {
    	// Passes true to syncData, whereas the automatic sync in MainActivity.onStart passes
    	// false.
    	Managers.getManager(DataManager.class).syncData(true);
    }
	
    
    
    
    
    
    
    
	/**
	 * User status changed
	 */
	public void onEventMainThread(UserSignInSuccessEvent event) {
		// Invalidating makes onPrepareOptionsMenu run again, so the login, logout and refresh
		// items follow the new state.
		supportInvalidateOptionsMenu();
	}
	
	public void onEventMainThread(UserSignOutEvent event) {
		supportInvalidateOptionsMenu();
	}
	
    
    /**
     * Application data changed, refresh the menu
     */
    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
    	supportInvalidateOptionsMenu();
    }
}
