/*
 * Signs a user in through Facebook on the active Facebook Session in steps. It opens the session
 * with read permissions, loads the Facebook user with a me request, asks for any missing read and
 * then publish permissions, and finally passes the access token to UserManager.loginWithFacebook.
 * Each asynchronous step reports through a Session.StatusCallback or GraphUserCallback that starts
 * the next step, and a spinner replaces the buttons while a step runs. Sign-in failures come back
 * as UserSignInFailureEvent; on success LoginActivity finishes when it receives
 * UserSignInSuccessEvent.
 */
package com.telmezo.custom.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.facebook.FBLifecycleHelper;
import com.telmezo.lib.facebook.FacebookUtil;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Login screen with support for Facebook login.
 *
 */
public class LoginFacebookFragment extends BaseFragment {
	
	private final Logger _logger;
	private UserManager _userManager;
	/**
	 * The Facebook user loaded for the current session, or null; _updateView picks the select-user
	 * or the plain sign-in layout from it.
	 */
	private GraphUser _graphUser;
	private TextView _userNameView;
	private Button _loginAndProceedButton;
	private Button _changeUserButton;
	private View _buttonsContainer;
	private ImageView _waitingSpinner;
	private ProfilePictureView _profilePictureView;
	/**
	 * Receives the fragment's lifecycle calls below and is used to clear the active session.
	 */
	private FBLifecycleHelper _fbSessionHelper;
	private List<String> _requiredPermissions;
	private List<String> _optionalPermissions;
	/**
	 * Kept as fields so _resetFBSession can remove exactly these instances from the session.
	 */
	private Session.StatusCallback _openSessionCallback;
	private Session.StatusCallback _requestReadPermissionsCallback;
	private Session.StatusCallback _requestPublishPermissionsCallback;
	
	public LoginFacebookFragment() {		
		_logger = LoggerFactory.getLogger(LoginFacebookFragment.class);
	}
	
	/**
	 * Either array may be null; onAttach then uses an empty list for it.
	 */
	public static LoginFacebookFragment newInstance(String[] requiredPermissions, String[] optionalPermissions) {
		LoginFacebookFragment fragment = new LoginFacebookFragment();
		
		Bundle args = new Bundle();
		args.putStringArray("required_permissions", requiredPermissions);
		args.putStringArray("optional_permissions", optionalPermissions);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		_userManager = Managers.getManager(UserManager.class);
		_graphUser = null;
		// Built here because onAttach runs before onCreate, which already forwards to the helper.
		_fbSessionHelper = new FBLifecycleHelper(activity, CustomAppConfig.getCurrent().getFacebookAppId(), null);
		_openSessionCallback = new OpenSessionCallback();
		_requestReadPermissionsCallback = new RequestReadPermissionCallback();
		_requestPublishPermissionsCallback = new RequestPublishPermissionCallback();
		
		if(getArguments() != null && getArguments().containsKey("required_permissions") && getArguments().getStringArray("required_permissions") != null) {
			// Arrays.asList gives a fixed-size list view of the argument array.
			_requiredPermissions = Arrays.asList(getArguments().getStringArray("required_permissions"));
		}
		else _requiredPermissions = new ArrayList<String>();

		if(getArguments() != null && getArguments().containsKey("optional_permissions") && getArguments().getStringArray("optional_permissions") != null) {
			_optionalPermissions = Arrays.asList(getArguments().getStringArray("optional_permissions"));
		}
		else _optionalPermissions = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_fbSessionHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_facebook, container, false);
		
		_profilePictureView = (ProfilePictureView) view.findViewById(R.id.login_step_facebook_profile_pic);
		_profilePictureView.setCropped(true);
		_userNameView = (TextView) view.findViewById(R.id.login_step_facebook_profile_name);
		_buttonsContainer = view.findViewById(R.id.login_step_facebook_buttons);
		_loginAndProceedButton = (Button) view.findViewById(R.id.login_step_facebook_login_button);
		_changeUserButton = (Button) view.findViewById(R.id.login_step_facebook_logout_button);
		_waitingSpinner = (ImageView) view.findViewById(R.id.login_step_facebook_waiting_spinner);
		
		_loginAndProceedButton.setOnClickListener(new LoginButtonListener());
		_changeUserButton.setOnClickListener(new SwitchUserListener());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registered here and unregistered in onDestroyView, so the failure handler only runs
		// while the spinner and buttons exist.
		EventBus.getDefault().register(this);

		_updateView();
		// Starts the flow at once with whatever session is active, so an already open session goes
		// straight to loading the user.
		_openSession(Session.getActiveSession());
	}

	@Override
	public void onResume() {
		super.onResume();
		_fbSessionHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		_fbSessionHelper.onPause();
	}
	
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		_fbSessionHelper.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_fbSessionHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The open and permission requests name this fragment as their caller, so the results of
		// those Facebook screens arrive here and are passed on to the helper.
		_fbSessionHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getAnalyticsViewName() {
		return "/login/facebook";
	}

	public void onEventMainThread(UserSignInFailureEvent event) {
		// Failures from other login channels are ignored here.
		if(event.getChannel() == UserManager.LoginChannel.FACEBOOK) {
			_hideLoadingState();
			
			NotificationsHelper.showNotification(getActivity(), event.getMessage());
		}
	}

	private void _updateView() {
		// Returns early when there is no view, as before onCreateView or after onDestroyView.
		if(getView() == null) {
			return;
		}
		
		if(_graphUser != null) {
			_profilePictureView.setProfileId(_graphUser.getId());
			_userNameView.setText(_graphUser.getName());
			_loginAndProceedButton.setText(R.string.login_step_facebook_selectuser);
			_changeUserButton.setVisibility(View.VISIBLE);
		}
		else {
			_profilePictureView.setProfileId(null);
			_userNameView.setText(null);
			_loginAndProceedButton.setText(R.string.login_signin);
			_changeUserButton.setVisibility(View.GONE);
		}
	}
	
	private void _resetFBSession() {
		_logger.info("Reset facebook session");
		
		_graphUser = null;
		
		// The callbacks are removed before the session is cleared, so a late answer from the old
		// session cannot start the next step.
		Session session = Session.getActiveSession();
		if(session != null) {
			session.removeCallback(_openSessionCallback);
			session.removeCallback(_requestReadPermissionsCallback);
			session.removeCallback(_requestPublishPermissionsCallback);
		}
		
		_fbSessionHelper.clearActiveSession();		
		_updateView();
		// Reopening with the new active session restarts the flow and lets the user sign in with
		// another account.
		_openSession(Session.getActiveSession());
	}
	
	private void _showLoadingState() {
		_buttonsContainer.setVisibility(View.GONE);
		_waitingSpinner.setVisibility(View.VISIBLE);
	}

	private void _hideLoadingState() {
		_waitingSpinner.setVisibility(View.GONE);
		_buttonsContainer.setVisibility(View.VISIBLE);
	}
	
	private void _openSession(Session session) {
		_logger.info("Opening session, current state: " + session.getState());
		
		_showLoadingState();
		
		// There are three cases. An open session goes straight to loading the user. An opening one
		// gets the callback attached and is awaited. Any other state is opened asking for the
		// missing read permissions, both required and optional.
		if(session.isOpened()) {
			_loadFacebookUser(session);
		}
		else {
			// If the session is already opening, just wait for it to complete the authorization flow.
			
			if(session.getState() == SessionState.OPENING) {
				session.addCallback(_openSessionCallback);
			}
			else {
				// Obtain missing read permission (if any)
				List<String> missingReadPerms = FacebookUtil.getMissingPermissions(session, FacebookUtil.getReadPermissions(session, _requiredPermissions, _optionalPermissions));
			
				Session.OpenRequest or = new Session.OpenRequest(this);
				or.setCallback(_openSessionCallback);
				or.setPermissions(missingReadPerms);
				
				session.openForRead(or);
			}
		}
	}
	
	private void _requestReadPermissions(Session session) {
		_logger.info("Requesting read permissions");
		
		_showLoadingState();

		// Optional permissions are asked for here too, while RequestReadPermissionCallback later
		// checks only the required ones.
		List<String> missingReadPerms = FacebookUtil.getMissingPermissions(session, FacebookUtil.getReadPermissions(session, _requiredPermissions, _optionalPermissions));
		
		// When nothing is missing, the read step is skipped and the flow moves directly to publish
		// permissions.
		if(missingReadPerms.size() == 0) {
			_requestPublishPermissions(session);
		}
		else {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPerms);
			npr.setCallback(_requestReadPermissionsCallback);
			
			Session.getActiveSession().requestNewReadPermissions(npr);
		}
	}
	
	private void _requestPublishPermissions(Session session) {
		_logger.info("Requesting publish permissions");
		
		// Runs with the spinner already shown by _requestReadPermissions, so it does not show it
		// again.
		List<String> missingPublishPerms = FacebookUtil.getMissingPermissions(session, FacebookUtil.getPublishPermissions(session, _requiredPermissions, _optionalPermissions));
		
		if(missingPublishPerms.size() == 0) {
			_onPermissionsRequestsCompleted(session);
		}
		else {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingPublishPerms);
			npr.setCallback(_requestPublishPermissionsCallback);
			
			Session.getActiveSession().requestNewPublishPermissions(npr);
		}
	}
	
	private void _loadFacebookUser(final Session session) {
		_logger.info("Load Facebook user data");
		
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser fbUser, Response response) {
					// Drops the answer when the view is gone or the active session has changed
					// since the request, as after _resetFBSession.
					if(getView() == null || Session.getActiveSession() != session) {
						return;
					}
		
					_logger.info("Load Facebook user data callback. User: " + fbUser + ", Error: " + response.getError());
										
					_graphUser = fbUser;
					
					_hideLoadingState();
					_updateView();
					
					// On API error, reset the Facebook session
					if(response.getError() != null) {
						// A failed me request clears the session and starts over, which opens a
						// fresh login.
						_resetFBSession();
					}
					else {
						User loggedUser = _userManager.getUser();
						// Continues on its own only when this Facebook account matches the one
						// linked to the signed-in user. Otherwise the flow stops with the
						// select-user and change-user buttons showing, and LoginButtonListener
						// resumes it.
						if(loggedUser != null && fbUser.getId().equals(loggedUser.getFbUserId())) {
							_requestReadPermissions(session);
						}	
					}
					
				}
		});
		
		request.executeAsync();
	}

	private void _onPermissionsRequestsCompleted(Session session) {
		_logger.info("Permissions requests completed, complete login");
		
		// The outcome is not returned here; it arrives as UserSignInSuccessEvent or
		// UserSignInFailureEvent on the EventBus.
		Managers.getManager(UserManager.class).loginWithFacebook(session.getAccessToken());
	}

	private class SwitchUserListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clears the current Facebook account and reopens, so a different account can be
			// chosen.
			_resetFBSession();
		}
	
	}

	private class LoginButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Session session = Session.getActiveSession();
			
			// An open session means the user is already loaded, so the click goes straight to
			// permissions; otherwise the session is opened first.
			if (session.isOpened()) {
				_requestReadPermissions(session);
			}
			else {
				_openSession(session);
			}
		}
		
	}

	private class OpenSessionCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// OPENING updates are intermediate, so the callback stays attached until a later state
			// arrives and then removes itself.
			if(state != SessionState.OPENING) {
				session.removeCallback(this);
				if(getView() != null) {
					_logger.info("Open session callback, current state: " + state);
					
					switch(state) {
						case OPENED:
						case OPENED_TOKEN_UPDATED:
							_optionalPermissions = FacebookUtil.fiterPermissions(_optionalPermissions, true);
							_loadFacebookUser(session);
							break;
						// A closed or failed open clears the session, so the next click starts
						// from a new one, and the buttons show again.
						case CLOSED:
						case CLOSED_LOGIN_FAILED:
							_fbSessionHelper.clearActiveSession();
							_hideLoadingState();
							break;
					}
				}
			}
		}
		
	}

	private class RequestReadPermissionCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Removed on its first call, so it handles one answer per request.
			session.removeCallback(this);
			if(getView() != null) {
				_logger.info("Request read permissions callback, current state: " + state);
				
				// Only required read permissions are checked here, so a user who declines optional
				// ones still proceeds. A missing required one stops the flow with the buttons
				// shown.
				List<String> missingReadPerms = FacebookUtil.getMissingPermissions(session, FacebookUtil.getReadPermissions(session, _requiredPermissions));
				
				if(missingReadPerms.size() == 0) {
					_requestPublishPermissions(session);
				}
				else _hideLoadingState();
			}
		}
		
	}

	private class RequestPublishPermissionCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			session.removeCallback(this);
			if(getView() != null) {
				_logger.info("Request publish permissions callback, current state: " + state);
				
				// The same rule holds for publish permissions: declined optional ones are ignored,
				// and missing required ones stop the flow before loginWithFacebook.
				List<String> missingPublishPerms = FacebookUtil.getMissingPermissions(session, FacebookUtil.getPublishPermissions(session, _requiredPermissions));
				
				if(missingPublishPerms.size() == 0) {
					_onPermissionsRequestsCompleted(session);
				}
				else _hideLoadingState();
			}
		}
		
	}

}
