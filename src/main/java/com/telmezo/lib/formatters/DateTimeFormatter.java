/*
 * Formats a millisecond timestamp relative to the current clock with Android's DateUtils, counting
 * in whole minutes at the least.
 */
package com.telmezo.lib.formatters;

import android.content.Context;
import android.text.format.DateUtils;

public class DateTimeFormatter {
	/**
	 * "5 minutes ago", "2 days ago", ...
	 */
	public static String formatTimeAgo(Context context, long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
