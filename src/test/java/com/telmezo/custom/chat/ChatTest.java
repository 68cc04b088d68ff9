/*
 * Robolectric tests for ChatFragment inside MainActivity's player drawer, run against the
 * ApiServer stub. _open launches the activity and optionally signs in, then finds the fragment by
 * walking the fragment tree. It simulates a loaded episode by posting a PlayerLoadingChangeEvent
 * on the default EventBus, which is how the chat learns which episode's messages to fetch. Each
 * EpisodeMessage keeps its state in "status" metadata; the tests poll it, build rows directly from
 * the adapter and check which row actions a long press reveals. Admin calls on the stub drive bans
 * and verification from the server side.
 */
package com.telmezo.custom.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.AppTest;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.stubs.ApiServer;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** The chat in the player drawer, on episode 1 (author user 1; messages 3 by user 3, then 2 and 1 by user 2). */
public class ChatTest extends AppTest {
    private MainActivity _main;
    private View _chat;
    private ListView _list;

    /**
     * A null fbId stays signed out, and an episodeId of 0 skips loading so no chat list is bound.
     * The fragment is looked up only after sign-in.
     */
    private void _open(String fbId, int episodeId) throws Exception {
        _main = launchMain();
        if (fbId != null) _signIn(fbId);
        _chat = _find(_main.getSupportFragmentManager().getFragments()).getView();
        _list = (ListView) _chat.findViewById(R.id.chat_messages_view);
        if (episodeId > 0) _load(episodeId);
    }

    private static void _signIn(String fbId) throws Exception {
        // The name part is fixed, so only the numeric id tells the users apart.
        Managers.getManager(UserManager.class).loginWithFacebook("fbtoken:" + fbId + ":Someone");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return Managers.getManager(UserManager.class).isUserLogged(); }
        });
    }

    private void _load(int episodeId) throws Exception {
        // Builds a minimal Episode with author user 1 and announces it as LOADED. Only episode 1
        // has seeded messages, so only then does it wait for the three of them.
        EventBus.getDefault().post(new PlayerLoadingChangeEvent(LoadingState.LOADED, new Episode(new JSONObject().put("episode_id", episodeId).put("user_id", 1))));
        if (episodeId == 1) _waitCount(3);
    }

    /**
     * Depth-first search: each fragment is tested itself, and otherwise its child fragments are
     * searched. Null entries are skipped and the loop stops at the first hit. Returns null for a
     * null list or when nothing matches.
     */
    private static ChatFragment _find(List<Fragment> fragments) {
        ChatFragment chat = null;
        for (int i = 0; fragments != null && chat == null && i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            chat = f instanceof ChatFragment ? (ChatFragment) f : f == null ? null : _find(f.getChildFragmentManager().getFragments());
        }
        return chat;
    }

    private void _waitCount(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            // A null adapter counts as not ready, because an UNLOADED event removes the adapter.
            public Boolean call() { return _list.getAdapter() != null && _list.getAdapter().getCount() == count; }
        });
    }

    private void _waitVisible(final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return _chat.findViewById(id).getVisibility() == View.VISIBLE; }
        });
    }

    private void _waitStatus(final int position, final Status status) throws Exception {
        waitFor(new Callable<Boolean>() {
            // Re-reads the item at the position on every poll, so it follows whichever message
            // currently sits there rather than a captured object.
            public Boolean call() { return _message(position).getMetadata("status", Status.class) == status; }
        });
    }

    private EpisodeMessage _message(int position) { return (EpisodeMessage) _list.getAdapter().getItem(position); }

    /**
     * A null convert view makes the adapter inflate a fresh row from current state, independent of
     * what the list has laid out.
     */
    private View _row(int position) { return _list.getAdapter().getView(position, null, _list); }

    private String _text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private boolean _shown(View row, int id) { return row.findViewById(id).getVisibility() == View.VISIBLE; }

    /** Long-presses the row and tells which actions it then offers: "D"elete, "R"etry. */
    private String _actions(int position) {
        // Idling lets the list lay out its children. getChildAt indexes visible children, which
        // match adapter positions only while the list is scrolled to the top.
        idle();
        _list.getChildAt(position).performLongClick();
        View row = _row(position);
        // Returns "" when the actions panel is hidden; otherwise "DR" if both buttons show, "D"
        // for delete only, "R" for retry only.
        return !_shown(row, R.id.chat_item_actions) ? "" : (_shown(row, R.id.chat_item_delete_button) ? "D" : "") + (_shown(row, R.id.chat_item_retry_button) ? "R" : "");
    }

    private void _send(String text) {
        EditText field = (EditText) _chat.findViewById(R.id.chat_send_message);
        field.setText(text);
        // Fires the send action as the keyboard's Send key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void loadedEpisodeListsItsMessagesNewestFirstAndUnloadedClears() throws Exception {
        _open(null, 1);
        // Newest first, so message 3 heads the list.
        assertEquals(3, _message(0).getMessageId());
        View row = _row(0);
        assertEquals("Cleo Listener", _text(row, R.id.chat_item_author_name));
        assertEquals("Great show \uD83D\uDC4D", _text(row, R.id.chat_item_message_text));
        assertTrue(_text(row, R.id.chat_item_message_time).length() > 0);
        assertEquals(View.GONE, _chat.findViewById(R.id.chat_empty_view).getVisibility());

        // UNLOADED with no episode drops the adapter at once. Episode 2 has no messages, and _load
        // waits only for episode 1, so a fixed number of idle rounds stands in for a wait.
        EventBus.getDefault().post(new PlayerLoadingChangeEvent(LoadingState.UNLOADED, null));
        assertNull(_list.getAdapter());
        _load(2);
        for (int i = 0; i < 20; i++) { idle(); Thread.sleep(10); }
        assertEquals(0, _list.getAdapter().getCount());
        assertTrue(_shown(_chat, R.id.chat_empty_view));
    }

    @Test
    public void signedOutSendSignsInFirstThenSends() throws Exception {
        _open(null, 1);
        // Empty text is ignored, and no login screen is started.
        _send("");
        assertNull(shadowOf(_main).getNextStartedActivity());

        _send("Hello");
        // Signed out, a non-empty send starts LoginActivity for a result. Signing in and then
        // delivering RESULT_USER_SIGNIN completes the pending send with its text kept.
        Intent login = shadowOf(_main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        _signIn("1002");
        shadowOf(_main).receiveResult(login, LoginActivity.RESULT_USER_SIGNIN, login);

        // The message appears at once as SENDING with its status indicator shown. It becomes
        // SEND_SUCCESS with server id 4 once the API answers, and the input field is cleared.
        assertEquals(4, _list.getAdapter().getCount());
        assertEquals(Status.SENDING, _message(0).getMetadata("status", Status.class));
        assertTrue(_shown(_row(0), R.id.chat_item_status));
        _waitStatus(0, Status.SEND_SUCCESS);
        assertEquals(4, _message(0).getMessageId());
        assertEquals("", ((EditText) _chat.findViewById(R.id.chat_send_message)).getText().toString());
    }

    @Test
    public void failedSendShowsErrorAndRetryResends() throws Exception {
        _open("1002", 1);
        // With the server down the send ends as SEND_FAILURE. After a restart the only action
        // offered is retry, which resends the same text and gets id 4.
        ApiServer.stop();
        _send("Anyone?");
        _waitStatus(0, Status.SEND_FAILURE);
        assertTrue(_shown(_row(0), R.id.chat_item_status));

        ApiServer.start();
        assertEquals("R", _actions(0));
        _row(0).findViewById(R.id.chat_item_retry_button).performClick();
        _waitStatus(0, Status.SEND_SUCCESS);
        assertEquals(4, _list.getAdapter().getCount());
        assertEquals("Anyone?", _message(0).getText());
    }

    @Test
    public void actionsFollowStatusAndAuthor() throws Exception {
        _open("1002", 1);
        assertEquals("", _actions(0));      // user 3's
        assertEquals("D", _actions(1));     // mine, sent
        // Forces each in-flight or failed status on both rows. Others' messages never offer
        // actions. Own ones offer retry only after a failed send and delete only after a failed
        // delete, and nothing while sending or deleting.
        Status[] statuses = { Status.SENDING, Status.SEND_FAILURE, Status.DELETING, Status.DELETE_FAILURE };
        String[] mine = { "", "R", "", "D" };
        for (int i = 0; i < statuses.length; i++) {
            _message(0).setMetadata("status", statuses[i]);
            _message(1).setMetadata("status", statuses[i]);
            assertEquals("", _actions(0));
            assertEquals(mine[i], _actions(1));
        }
    }

    @Test
    public void episodeAuthorDeletesAnyMessageAndAFailedDeleteComesBack() throws Exception {
        // As the episode's author, user 1 is offered delete on another user's message. The delete
        // shows DELETING at once, then removes the row, leaving message 2 on top.
        _open("1001", 1);
        assertEquals("D", _actions(0));     // user 3's
        _row(0).findViewById(R.id.chat_item_delete_button).performClick();
        assertEquals(Status.DELETING, _message(0).getMetadata("status", Status.class));
        _waitCount(2);
        assertEquals(2, _message(0).getMessageId());

        // With the server down the delete lands in DELETE_FAILURE, the status shows and delete is
        // offered again.
        ApiServer.stop();
        _row(0).findViewById(R.id.chat_item_delete_button).performClick();
        _waitStatus(0, Status.DELETE_FAILURE);
        assertTrue(_shown(_row(0), R.id.chat_item_status));
        assertEquals("D", _actions(0));
    }

    @Test
    public void bansFromTheFeedAndAnUnauthorizedSend() throws Exception {
        ApiServer.admin("/users/2/ban");    // before the chat opens: not replayed
        ApiServer.admin("/users/3/ban");
        _open("1002", 1);
        _send("Still here?");               // refused as unauthorized: my messages go, others' stay
        // The refused send swaps the input for the banned notice and removes the user's own
        // messages. Only message 3 remains, even though its author was banned too.
        _waitVisible(R.id.chat_send_banned);
        assertEquals(View.GONE, _chat.findViewById(R.id.chat_send_message).getVisibility());
        assertEquals(1, _list.getAdapter().getCount());
        assertEquals(3, _message(0).getAuthorId());

        // Bans issued while the chat is open arrive through the feed. Unbanning user 2 restores
        // the input without touching the list, banning user 3 removes that user's message, and
        // banning user 2 again hides the input.
        ApiServer.admin("/users/2/unban");
        _waitVisible(R.id.chat_send_message);
        assertEquals(1, _list.getAdapter().getCount());
        ApiServer.admin("/users/3/ban");
        _waitCount(0);
        assertTrue(_shown(_chat, R.id.chat_send_message));
        ApiServer.admin("/users/2/ban");
        _waitVisible(R.id.chat_send_banned);
    }

    @Test
    public void unverifiedUserIsPromptedAndTheClickOpensTheVerifyPageSignedIn() throws Exception {
        // User 2001 is signed in but unverified, and the prompt appears with no episode loaded.
        _open("2001", 0);
        _waitVisible(R.id.chat_send_unverified);
        assertEquals(View.GONE, _chat.findViewById(R.id.chat_send_message).getVisibility());

        // The click opens a VIEW intent to /login/digest. It carries the current API auth token,
        // and its url parameter names the verify page, so that page opens already signed in.
        _chat.findViewById(R.id.chat_send_unverified).performClick();
        Intent intent = shadowOf(_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // The query is cleared before comparing, so only scheme, host and path are checked here.
        assertEquals(ApiServer.BASE_URL + "/login/digest", uri.buildUpon().clearQuery().build().toString());
        assertEquals(Managers.getManager(ApiManager.class).getAuthToken(), uri.getQueryParameter("token"));
        assertEquals(ApiServer.BASE_URL + "/account/verify", uri.getQueryParameter("url"));
    }
}
