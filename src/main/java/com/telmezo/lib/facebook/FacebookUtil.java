/*
 * Splits Facebook permission names into read and publish groups. The two getters merge any number
 * of lists into one ordered list without duplicates, then keep only the names whose publish test
 * matches the requested group; getMissingPermissions compares a list against what a session was
 * granted.
 */
package com.telmezo.lib.facebook;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook permission helpers: Facebook asks for read and publish permissions in separate requests.
 */
public class FacebookUtil {

	/**
	 * @return the read permissions of all the lists, each once.
	 */
	@SafeVarargs
	public static List<String> getReadPermissions(Session session, List<String>... permissions) {
		return fiterPermissions(_merge(permissions), false);
	}

	/**
	 * @return the publish permissions of all the lists, each once.
	 */
	@SafeVarargs
	public static List<String> getPublishPermissions(Session session, List<String>... permissions) {
		return fiterPermissions(_merge(permissions), true);
	}

	/**
	 * @return the permissions the session has not been granted.
	 */
	public static List<String> getMissingPermissions(Session session, List<String> permissions) {
		// Containment is a linear scan of the granted list, and the input's order and duplicates
		// are kept: [a, b, a] with only b granted gives [a, a].
		List<String> granted = session.getPermissions();
		List<String> out = new ArrayList<String>();
		
		for(String permission : permissions) {
			if(!granted.contains(permission)) {
				out.add(permission);
			}
		}
		
		return out;
	}

	/**
	 * @return the publish permissions of the list when publish is true, its read permissions otherwise.
	 */
	public static List<String> fiterPermissions(List<String> permissions, boolean publish) {
		List<String> out = new ArrayList<String>();
		
		for(String permission : permissions) {
			// Comparing the test result to the flag lets one loop serve both groups: with publish
			// false, email passes and publish_actions is dropped.
			if(_isPublishPermission(permission) == publish) {
				out.add(permission);
			}
		}
		
		return out;
	}

	private static boolean _isPublishPermission(String permission) {
		// Publish names are those starting with publish or manage, plus three exact names; every
		// other name counts as read.
		return permission.startsWith("publish") || permission.startsWith("manage")
			|| permission.equals("ads_management") || permission.equals("create_event") || permission.equals("rsvp_event");
	}

	private static List<String> _merge(List<String>[] lists) {
		List<String> out = new ArrayList<String>();
		
		for(List<String> list : lists) {
			for(String permission : list) {
				// The first occurrence wins, so order follows the lists in turn: [a, b] and [b, c]
				// merge to [a, b, c].
				if(!out.contains(permission)) {
					out.add(permission);
				}
			}
		}
		
		return out;
	}
}
