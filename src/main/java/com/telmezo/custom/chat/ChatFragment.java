/*
 * Shows the live chat for whichever episode the player has loaded, and lets a signed-in user post
 * to it. Player loading events drive the lifecycle. LOADED records the episode id, whether the
 * current user owns the episode, and a cleared ban flag, then builds a fresh adapter and realtime
 * subscription. UNLOADED tears both down. Send and delete state events from the event bus insert,
 * update or remove rows in that adapter, and realtime ban notices swap the input for a banned
 * notice. Sending goes through ensureLogin with request id 1, and the real send happens in the
 * login result callback.
 */
package com.telmezo.custom.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.share.OpenExternalLinksOnClick;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

import de.greenrobot.event.EventBus;

public class ChatFragment extends BaseFragment {
    
    /* Fields and constants */
    private MessagesRealtimeListener     _realtimeListener;
    
    private EpisodeManager   _episodeManager;
    private EpisodeRealtimeManager _realtimeManager;
    private DataManager      _dataManager;
    private UserManager      _userManager;
    private PlayerManager    _playerManager;
    
    private PaginatedListView   _messagesList;
    private ChatMessagesAdapter _messagesAdapter;
    private EditText            _textField;
    private TextView            _bannedText;
    private TextView            _unverifiedText;
    private View                _emptyView;
    
    
    /* Transient fields */
    private Integer _episodeId;
    /**
     * True only when a signed-in user's id equals the episode's user id. It is passed both to the
     * adapter and to sendMessage.
     */
    private boolean _canModify;
    /**
     * Every LOADED and UNLOADED event resets this flag, so a ban lasts until the next episode
     * change or an unban notice for the current user.
     */
    private boolean _banned;

    
    
    /**
     * The managers are fetched here so they exist before onCreateView and onActivityCreated use
     * them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
        _realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
        _episodeManager = Managers.getManager(EpisodeManager.class);
        _playerManager = Managers.getManager(PlayerManager.class);
        
        _realtimeListener = new MessagesRealtimeListener();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frame = inflater.inflate(R.layout.chat, container, false);
        
        _textField = (EditText) frame.findViewById(R.id.chat_send_message);
        _bannedText = (TextView) frame.findViewById(R.id.chat_send_banned);
        _unverifiedText = (TextView) frame.findViewById(R.id.chat_send_unverified);
        _emptyView = frame.findViewById(R.id.chat_empty_view);
        _messagesList = (PaginatedListView) frame.findViewById(R.id.chat_messages_view);
        
        // The handler only closes open row actions on ACTION_DOWN and returns false, so the list
        // still scrolls normally.
        _messagesList.setOnTouchListener(new MessagesListHandler());
        _messagesList.setEmptyView(_emptyView);
        
        _registerInputListener();
        
        return frame;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The synthetic loading event is handled while the view exists, which applies the player's
        // current state. Registering on the bus afterwards leaves later changes to real events.
        super.onActivityCreated(savedInstanceState);
        
        /* Init current episode (if already loaded) */
        onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));
        
        /* Register as listener */
        EventBus.getDefault().register(this);
    }

    /**
     * Pairs with the register call in onActivityCreated. Unregistering first stops handlers from
     * running against views being destroyed, and stopping the stream releases the adapter and the
     * realtime listener.
     */
    @Override
    public void onDestroyView() {
        /* Unregister as listener */
        EventBus.getDefault().unregister(this);
        
        /* Stop messages stream */
        _stopMessagesStream();
        
        super.onDestroyView();
    }
    
    @Override
    public String getAnalyticsViewName() {
        return "/chat";
    }

    @Override
    protected void onEnsureLoginResult(int loginRequestId, Bundle payload, boolean succeded, final User user) {
        // Id 1 matches the request made in onEditorAction, and the payload carries the text under
        // "message_to_send".
        if (loginRequestId == 1) {
            /* Message sending requires login. Here we've got the login result from 'ensureLogin'.
             * Let's send the message if the login is successful. */
            if (succeded) {
                _episodeManager.sendMessage(_episodeId, payload.getString("message_to_send"), _canModify);
                // The field is cleared only after a successful login, so a failed or cancelled
                // login keeps the typed text.
                _textField.setText("");
            }
        }
    }

    /**
     * Listeners
     **/
    private void _registerInputListener() {
        SendChatMessageListener listener = new SendChatMessageListener();
        _textField.setOnEditorActionListener(listener);
        _textField.setOnFocusChangeListener(listener);
        // Tapping the unverified notice opens the account verification URL through an
        // authenticated link built from the API route builder.
        _unverifiedText.setOnClickListener(OpenExternalLinksOnClick.openUrlWithAuthentication(Managers.getManager(ApiManager.class).getRouteBuilder().buildAccountVerificationUrl(),
                                                                                              Managers.getManager(ApiManager.class).getRouteBuilder().buildLoginDigestUrl(), 
                                                                                              getActivity()));
    }

    
    /**
     * Events handler
     **/
    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        // Bus events can arrive while the fragment has no view. They are ignored then.
        if (getView() == null) {
            return;
        }

        // The adapter is null while no episode is loaded, so there is nothing to recolour.
        if (_messagesAdapter != null) {
            _messagesAdapter.setSelectedColor(event.getApp().getSkinSelectionColor());
        }
    }

    public void onEventMainThread(PlayerLoadingChangeEvent event) {
        if (getView() == null) {
            return;
        }

        // Any state other than UNLOADED and LOADED leaves the fields and the stream untouched.
        switch (event.getState()) {
            case UNLOADED:
                // The stream is stopped before _episodeId is cleared because _stopMessagesStream
                // needs the id to remove the realtime listener.
                _stopMessagesStream();
                _episodeId  = null;
                _canModify  = false;
                _banned     = false;
                break;
            
            case LOADED:
                User user = _userManager.getUser();
                _episodeId  = event.getEpisode().getEpisodeId();
                // A signed-out user (null) never counts as the owner.
                _canModify  = (user != null && user.getUserId() == event.getEpisode().getUserId());
                _banned     = false;
                // Runs after the fields are set because the new adapter is built from _episodeId
                // and _canModify.
                _startMessagesStream();
                break;
        }
    }
    
    public void onEventMainThread(EpisodeMessageSendStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }
        
        EpisodeMessage message = event.getMessage();
        
        switch (event.getState()) {
            case SENDING:
                /* Add the message to the list */
                _messagesAdapter.add(0, message);
                // New messages go in at index 0, so the list scrolls to wherever the adapter
                // placed the pending message.
                _messagesList.smoothScrollToPosition(_messagesAdapter.getPosition(message));
                break;
                
            case SUCCESS:
            case FAILURE:
                /* Update the message in the list */
                _messagesAdapter.update(message);
                break;
        }

        /* Ban the user from chatting */
        if (_userManager.getUser() != null && event.getState() == EpisodeMessageSendStateChangeEvent.State.FAILURE && event.getError() != null && event.getError().isUnauthorized()) {
            // An unauthorized send failure is treated as a ban of the current user. Their messages
            // are removed and the input is replaced by the banned notice.
            _onUserBanned(_userManager.getUser().getUserId());
        }
    }

    public void onEventMainThread(EpisodeMessageDeleteStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }
        
        EpisodeMessage message = event.getMessage();
        
        // SENDING and FAILURE only redraw the row so its spinner or error icon changes. SUCCESS
        // drops the row entirely.
        switch (event.getState()) {
            case SENDING:
            case FAILURE:
                _messagesAdapter.update(message);
                break;
                
            case SUCCESS:
                _messagesAdapter.remove(message);
                break;
        }
    }
    
    
    /**
     * UI Update utilities
     **/
    protected void _updateSendMessageUI() {
        // The banned notice takes precedence, then the verification prompt for signed-in
        // unverified users. A signed-out user still sees the input, because login is requested at
        // send time.
        if (_banned) {
            _bannedText.setVisibility(View.VISIBLE);
            _unverifiedText.setVisibility(View.GONE);
            _textField.setVisibility(View.GONE);
        }
        // Prompt the user to verify email address if the user hasn't been verified yet
        // and if it's signed in.
        else if (_userManager.getUser() != null && !_userManager.getUser().isVerified()) {
            _bannedText.setVisibility(View.GONE);
            _unverifiedText.setVisibility(View.VISIBLE);
            _textField.setVisibility(View.GONE);
        }
        else {
            _bannedText.setVisibility(View.GONE);
            _unverifiedText.setVisibility(View.GONE);
            _textField.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Data stream 
     **/
    protected void _startMessagesStream() {
        // Expects a non-null _episodeId. Unboxing a null id into the adapter's int parameter would
        // throw NullPointerException. Each call builds a new adapter, loads its first page, then
        // subscribes to realtime updates and enables message reading for the episode.
        _updateSendMessageUI();
        
        _messagesAdapter = new ChatMessagesAdapter(_episodeId, _canModify, _dataManager.getApp().getSkinSelectionColor());
        _messagesList.setAdapter(_messagesAdapter);
        _messagesAdapter.setEpisodeMessagesListener(new MessagesItemHandler());

        _messagesAdapter.loadFirstPage();

        _realtimeManager.addListener(_episodeId, _realtimeListener);
        _realtimeManager.setCanReadMessages(_episodeId, true);
    }
    
    protected void _stopMessagesStream() {
        // Detaches the adapter from the list before releasing it and clears its item listener. The
        // realtime listener is removed only when an episode id is known.
        _updateSendMessageUI();
        
        if (_messagesAdapter != null) {
            _messagesList.setAdapter(null);
            _messagesAdapter.setEpisodeMessagesListener(null);
            _messagesAdapter.release();
            _messagesAdapter = null;
        }
        
        if (_episodeId != null) {
            _realtimeManager.removeListener(_episodeId, _realtimeListener);
        }
    }
    
    /**
     * Expects an adapter to exist. Both callers only reach here while a stream is running.
     * Messages from the banned author are removed for any user, but the input is hidden only when
     * the banned user is the current one.
     */
    private void _onUserBanned(int userId) {
        /* Remove all the messages from the banned user */
        _messagesAdapter.removeByAuthorId(userId);
        
        /* If it's my banning, ... */
        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _banned = true;
            _updateSendMessageUI();
        }
    }
    
    /**
     * Only the ban flag and input area are restored. Messages removed on banning stay removed.
     */
    private void _onUserSbanned(int userId) {
        /* If it's my unbanning, ... */
        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _banned = false;
            _updateSendMessageUI();
        }
    }
    
    
    /**
     * User auth events handler
     **/
    public void onEventMainThread(UserSignInSuccessEvent event) {
        // Signing in, signing out or updating the user can change the verified state, so the input
        // area is recomputed.
        _updateSendMessageUI();
    }
    
    public void onEventMainThread(UserSignOutEvent event) {
        _updateSendMessageUI();
    }
    
    public void onEventMainThread(UserUpdateSuccessEvent event) {
        _updateSendMessageUI();
    }
    
    
    /**
     * Messages actions handler 
     **/
    private class MessagesItemHandler implements EpisodeMessagesAdapterListener 
    {
        @Override
        public void onDeleteClick(EpisodeMessage message) {
            // Deletion and retry go through the episode manager. Their progress comes back as
            // delete and send state events that update the row.
            _episodeManager.deleteMessage(message);
        }
        
        @Override
        public void onRetryClick(EpisodeMessage message) {
            // Retry resends the existing message object rather than building a new one from text.
            _episodeManager.sendMessage(message);
        }

        @Override
        public void onBanClick(EpisodeMessage message) {
            // Not supported for now
        }
    }
    
    
    /**
     * Messages list on touch handler
     **/
    private class MessagesListHandler implements View.OnTouchListener 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (_messagesAdapter != null) {
                    /* Close any opened action (ban, delete, etc) */
                    _messagesAdapter.closeActions();
                }
            }
            
            return false;
        }
    }

    
    /**
     * Send chat messages
     **/
    private class SendChatMessageListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true, consuming the action, only for the send action with non-empty text.
            // Other actions and empty text return false and fall through to default handling.
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }

            String message = v.getText().toString();
            if(!StringUtil.isEmpty(message)) {
                /* Ensure that the user is logged in, before sending the message, 
                 * since the login is required to send a message. */
                Bundle extras = new Bundle();
                extras.putString("message_to_send", message);
                // The login result arrives in onEnsureLoginResult with id 1, which sends the
                // message and clears the field.
                ensureLogin(1, extras);
                return true;
            }
            
            return false;
        }
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            
        }
    }

    
    /**
     * Realtime messages stream 
     **/
    private final class MessagesRealtimeListener extends EpisodeRealtimeListenerBase {
        @Override
        public void onUserBanned(User user) {
            // Ban and unban notices may concern any user. The handlers compare the id with the
            // current user before changing the input.
            _onUserBanned(user.getUserId());
        }
        
        @Override
        public void onUserSbanned(User user) {
            _onUserSbanned(user.getUserId());
        }
    }
}
