/*
 * Shows a message as a long Toast; no system notification is posted. Toast needs a thread with a
 * Looper, normally the main thread.
 */
package com.telmezo.custom.helpers;

import android.content.Context;
import android.widget.Toast;

public class NotificationsHelper {
	public static void showNotification(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
