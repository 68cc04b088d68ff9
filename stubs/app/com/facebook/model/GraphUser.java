// Stands in for the Facebook SDK's com.facebook.model.GraphUser: the id and name of a Facebook user.
package com.facebook.model;

/**
 * A plain class here; the SDK's GraphUser is an interface over a JSON graph object.
 */
public class GraphUser {
	private final String _id;
	private final String _name;

	public GraphUser(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return _id + " " + _name;
	}
}
