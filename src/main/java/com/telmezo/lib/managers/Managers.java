/*
 * Process-wide registry of single instances keyed by their class; getManager casts the stored
 * value, returns null for a class never registered, and registering again replaces the earlier
 * instance.
 */
package com.telmezo.lib.managers;

import java.util.HashMap;
import java.util.Map;

/**
 * The managers the Application created, by class.
 */
public class Managers {
	private static final Map<Class<?>, Object> _managers = new HashMap<Class<?>, Object>();

	public static <T> void register(Class<T> type, T manager) {
		_managers.put(type, manager);
	}

	public static <T> T getManager(Class<T> type) {
		return type.cast(_managers.get(type));
	}
}
