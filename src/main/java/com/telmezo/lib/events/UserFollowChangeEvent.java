/*
 * Immutable event of a user id and its follow state, posted by UserManager once the API answers a
 * follow change.
 */
package com.telmezo.lib.events;

public class UserFollowChangeEvent {
	private final int _userId;
	private final boolean _following;

	public UserFollowChangeEvent(int userId, boolean following) {
		_userId = userId;
		_following = following;
	}

	public int getUserId() { return _userId; }

	public boolean isFollowing() { return _following; }
}
