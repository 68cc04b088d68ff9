/*
 * List adapter over one episode's messages that leaves row layouts and binding to subclasses
 * through the abstract hooks, while it owns the list, the tap handlers and the loading.
 * loadFirstPage fetches messages from ApiManager and appends them; add, remove, removeByAuthorId
 * and update change the list and redraw. Row views carry their position, which the shared click
 * handlers read back to find the message and forward delete and retry taps to the listener, while
 * a long press marks one message's actions as visible. release aborts any load still running.
 */
package com.telmezo.lib.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmezo.lib.R;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The messages of one episode, newest first. Subclasses give the rows; each row is tagged with its
 * position (R.id.list_view_position) so that the action handlers find their message.
 */
public abstract class EpisodeMessagesAdapter extends BaseAdapter {
	private final int _episodeId;
	private final boolean _canModify;
	private final List<EpisodeMessage> _messages = new ArrayList<EpisodeMessage>();
	/**
	 * Collects the futures of pending API calls so that release can abort them together.
	 */
	private final AsyncFutureGroup _futures = new AsyncFutureGroup();
	private final UserManager _userManager;
	/**
	 * May stay null; the click handlers then do nothing.
	 */
	private EpisodeMessagesAdapterListener _listener;

	protected final View.OnClickListener DELETE_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(_listener != null) _listener.onDeleteClick(_getTaggedMessage(v));
		}
	};

	protected final View.OnClickListener RETRY_CLICK_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(_listener != null) _listener.onRetryClick(_getTaggedMessage(v));
		}
	};

	/**
	 * Turns the actionsVisible flag on for the pressed message and off for all others, so at most
	 * one row shows its actions; returning true consumes the long press so no click follows it.
	 */
	protected final View.OnLongClickListener OPEN_ACTIONS_HANDLER = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			EpisodeMessage selected = _getTaggedMessage(v);
			for(EpisodeMessage message : _messages) {
				message.setMetadata("actionsVisible", message == selected);
			}
			notifyDataSetChanged();
			return true;
		}
	};

	protected final View.OnClickListener CLOSE_ACTIONS_HANDLER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeActions();
		}
	};

	public EpisodeMessagesAdapter(int episodeId, boolean canModify) {
		_episodeId = episodeId;
		_canModify = canModify;
		// Looked up once here, so UserManager must be registered in Managers before any adapter is
		// built.
		_userManager = Managers.getManager(UserManager.class);
	}

	protected abstract int _getItemTypeCount();

	protected abstract int _getItemType(EpisodeMessage message);

	protected abstract int _getResource(EpisodeMessage message);

	protected abstract long _getItemId(EpisodeMessage message);

	protected abstract void _hydrateView(EpisodeMessage message, View view);

	@Override
	public int getCount() { return _messages.size(); }

	@Override
	public EpisodeMessage getItem(int position) { return _messages.get(position); }

	@Override
	public long getItemId(int position) { return _getItemId(getItem(position)); }

	@Override
	public int getViewTypeCount() { return _getItemTypeCount(); }

	@Override
	public int getItemViewType(int position) { return _getItemType(getItem(position)); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EpisodeMessage message = getItem(position);
		View view = convertView;
		// ListView hands back a recycled view only for the same item type, as reported by
		// getItemViewType, so the layout it was inflated from fits the new message.
		if(view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(_getResource(message), parent, false);
		}

		// Set on every bind, recycled or not, since a reused view would otherwise keep the
		// position of the row it last showed.
		view.setTag(R.id.list_view_position, position);
		_hydrateView(message, view);
		return view;
	}

	@SuppressWarnings("unchecked")
	protected <T> T _getViewElementById(View view, int id, Class<T> type) {
		// The class argument only fixes T for the caller; the cast is unchecked, so a mismatch
		// surfaces as a ClassCastException where the result is assigned.
		return (T) view.findViewById(id);
	}

	protected boolean _isMine(EpisodeMessage message) {
		User user = _userManager.getUser();
		// False when nobody is signed in, so a signed-out user owns no messages.
		return user != null && user.getUserId() == message.getAuthorId();
	}

	/**
	 * My messages, or any when I may moderate the episode, once they are on the server.
	 */
	protected boolean _canDelete(EpisodeMessage message) {
		// Delete needs ownership or moderation rights and a status of SEND_SUCCESS or
		// DELETE_FAILURE; any other status, or none set, gives false.
		EpisodeMessage.Status status = message.getMetadata("status", EpisodeMessage.Status.class);
		return (_isMine(message) || _canModify) && (status == EpisodeMessage.Status.SEND_SUCCESS || status == EpisodeMessage.Status.DELETE_FAILURE);
	}

	protected boolean _canRetry(EpisodeMessage message) {
		// Only the author can resend, and only after a SEND_FAILURE.
		return _isMine(message) && message.getMetadata("status", EpisodeMessage.Status.class) == EpisodeMessage.Status.SEND_FAILURE;
	}

	/**
	 * A message already listed (a retry) moves to the index.
	 */
	public void add(int index, EpisodeMessage message) {
		// Removing first keeps a message from being listed twice, and the index then applies to
		// the shortened list: [A, B, C] with add(0, C) becomes [A, B], then [C, A, B].
		_messages.remove(message);
		_messages.add(index, message);
		notifyDataSetChanged();
	}

	public int getPosition(EpisodeMessage message) {
		return _messages.indexOf(message);
	}

	/**
	 * The message is not looked up; its fields are expected to be changed in place already, and
	 * this only redraws the rows.
	 */
	public void update(EpisodeMessage message) {
		notifyDataSetChanged();
	}

	public void remove(EpisodeMessage message) {
		_messages.remove(message);
		notifyDataSetChanged();
	}

	public void removeByAuthorId(int authorId) {
		// Removes through the iterator, since removing from the list inside a for-each would throw
		// ConcurrentModificationException.
		for(Iterator<EpisodeMessage> it = _messages.iterator(); it.hasNext(); ) {
			if(it.next().getAuthorId() == authorId) it.remove();
		}
		notifyDataSetChanged();
	}

	public void closeActions() {
		for(EpisodeMessage message : _messages) {
			message.setMetadata("actionsVisible", false);
		}
		notifyDataSetChanged();
	}

	public void setEpisodeMessagesListener(EpisodeMessagesAdapterListener listener) {
		_listener = listener;
	}

	public void loadFirstPage() {
		// The request is registered with _futures so that release can abort it; on success the
		// page is appended after any messages already listed, then the rows redraw.
		Managers.getManager(ApiManager.class)
			.getEpisodeMessages(_episodeId)
			.notify(_futures)
			.notify(new ApiCallbackBase<List<EpisodeMessage>>() {
				@Override
				public void onSuccess(List<EpisodeMessage> messages) {
					_messages.addAll(messages);
					notifyDataSetChanged();
				}
			});
	}

	public void release() {
		_futures.abort();
	}

	private EpisodeMessage _getTaggedMessage(View view) {
		// Only views carrying the R.id.list_view_position tag can be passed here; getView sets it
		// on each row's root view.
		return getItem((Integer) view.getTag(R.id.list_view_position));
	}
}
