/*
 * Treats null, empty and whitespace-only strings alike as empty, so "  " counts as empty.
 */
package com.telmezo.lib.util;

public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
