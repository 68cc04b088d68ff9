/*
 * The show screen. Its header shows DataManager's show (title, author and a follow toggle) and its
 * list holds episodes fetched from the API; tapping one plays it through PlayerManager. Episode
 * loads are tracked in an AsyncFutureGroup, so a new load or the destruction of the view aborts
 * earlier requests. The host MainActivity's action bar shows REFRESH while a load runs. The header
 * is refreshed on start, on ShowUpdateSuccessEvent (which also reloads the episodes) and on
 * UserFollowChangeEvent. Following needs sign-in through ensureLogin.
 */
package com.telmezo.custom.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserFollowChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The default screen: the show's title, its author with a follow toggle, and its episodes.
 */
public class ShowFragment extends BaseFragment {
	/**
	 * Request id for ensureLogin. Activity results come back to the fragment that started the
	 * request, so sharing the value 1 with PlayerFragment causes no clash.
	 */
	private static final int LOGIN_REQUEST_FOLLOW = 1;
	
	/**
	 * Holds the running episode requests; it is aborted in _loadEpisodes and onDestroyView.
	 */
	private final AsyncFutureGroup _requests = new AsyncFutureGroup();
	private TextView _title, _author;
	private CompoundButton _follow;
	private ArrayAdapter<Episode> _episodes;
	
	@Override
	public String getAnalyticsViewName() { return "/show"; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show, container, false);
		
		_title = (TextView)view.findViewById(R.id.show_title);
		_author = (TextView)view.findViewById(R.id.show_author);
		_follow = (CompoundButton)view.findViewById(R.id.show_follow);
		_follow.setOnClickListener(new FollowClickListener());
		
		// Built on the host activity. Without a field id, ArrayAdapter needs the item layout to be
		// a single TextView, and the row text is set to the episode title.
		_episodes = new ArrayAdapter<Episode>(getActivity(), R.layout.show_episode_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView)super.getView(position, convertView, parent);
				row.setText(getItem(position).getTitle());
				return row;
			}
		};
		ListView list = (ListView)view.findViewById(R.id.show_episodes);
		list.setAdapter(_episodes);
		list.setOnItemClickListener(new EpisodeClickListener());
		
		// Loads in onCreateView, so every recreation of the view fetches the list again.
		_loadEpisodes();
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EventBus.getDefault().register(this);
		
		// Follow changes made while stopped (e.g. behind the login screen) were missed
		_updateShow();
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Aborts before the view goes, so a late reply cannot fill the dropped adapter or reset
		// the action bar.
		_requests.abort();
		
		super.onDestroyView();
	}
	
	@Override
	protected void onEnsureLoginResult(int loginRequestId, Bundle payload, boolean succeded, User user) {
		// Assumes DataManager already holds a show. When the author is null, nothing is sent.
		User author = Managers.getManager(DataManager.class).getShow().getAuthor();
		
		if (loginRequestId == LOGIN_REQUEST_FOLLOW && succeded && author != null) {
			// Sends the opposite of the author's cached fan state. UserFollowChangeEvent then
			// refreshes the toggle.
			Managers.getManager(UserManager.class).setFollow(author.getUserId(), ! author.isFan());
		}
	}
	
	public void onEventMainThread(ShowUpdateSuccessEvent event) {
		_updateShow();
		// A show update also reloads the episodes, aborting any load still in flight.
		_loadEpisodes();
	}
	
	public void onEventMainThread(UserFollowChangeEvent event) {
		// DataManager, registered first, has already updated the author
		_updateShow();
	}
	
	private void _updateShow() {
		Show show = Managers.getManager(DataManager.class).getShow();
		
		_title.setText(show.getTitle());
		_author.setText(show.getAuthor() != null ? show.getAuthor().getName() : null);
		// When there is no author, the name is cleared and the toggle is unchecked.
		_follow.setChecked(show.getAuthor() != null && show.getAuthor().isFan());
	}
	
	/**
	 * A new load replaces a running one, so the action bar stays in REFRESH until the last one ends.
	 */
	private void _loadEpisodes() {
		_requests.abort();
		((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.REFRESH);
		
		Managers.getManager(ApiManager.class)
			.getShowEpisodes(Managers.getManager(DataManager.class).getShow().getShowId())
			.notify(_requests)
			.notify(new ApiCallbackBase<List<Episode>>() {
				@Override
				public void onSuccess(List<Episode> episodes) {
					// Replaces the whole list. ArrayAdapter notifies the ListView on clear and
					// addAll.
					_episodes.clear();
					_episodes.addAll(episodes);
				}
				
				// Runs after success or failure, so a failed load also ends REFRESH and the
				// earlier list stays on screen.
				@Override
				public void onDone() {
					((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.NORMAL);
				}
			});
	}
	
	private class FollowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The toggle shows the author's state: it changes when the follow event arrives
			_updateShow();
			// No payload is needed, because onEnsureLoginResult reads the author itself.
			ensureLogin(LOGIN_REQUEST_FOLLOW, null);
		}
	}
	
	private class EpisodeClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps directly to the adapter item, since the list has no header rows.
			Managers.getManager(PlayerManager.class).play(_episodes.getItem(position));
		}
	}
}
