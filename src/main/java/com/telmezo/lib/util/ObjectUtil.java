/*
 * Null-tolerant equality that falls back to the first argument's equals.
 */
package com.telmezo.lib.util;

public class ObjectUtil {
	/**
	 * equals() that takes nulls: two nulls are equal.
	 */
	public static boolean safeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
