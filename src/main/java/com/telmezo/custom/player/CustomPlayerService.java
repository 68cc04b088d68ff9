/*
 * Supplies the app-specific parts of the shared player service: the ongoing notification shown for
 * an episode, and the user agent and referrer strings PlayerService asks for. All three read
 * CustomAppConfig.getCurrent, so they rely on CustomApplication having set it.
 */
package com.telmezo.custom.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.prod.app_36265.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlayerService;

/**
 * The app's player service: its notification, and how it names itself to the stream servers.
 */
public class CustomPlayerService extends PlayerService {
	/**
	 * Channel id required on API 26 and later. Creating a channel that already exists only updates
	 * it, so creating it on every build is harmless.
	 */
	private static final String CHANNEL_ID = "player";

	@Override
	protected Notification _buildNotification(Episode episode) {
		Notification.Builder builder;
		// Notification channels start at API 26, and older builders take no channel id.
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		// Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for apps
		// targeting API 31 and later. Both pending intents use request code 0, but one targets an
		// activity and the other a service, so they do not replace each other.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// The stop action sends an intent with action "STOP" to this same service class.
		PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);

		return builder
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(episode.getTitle())
			.setContentText(CustomAppConfig.getCurrent().getStoreAppName())
			.setContentIntent(open)
			.addAction(android.R.drawable.ic_media_pause, getString(R.string.player_stop), stop)
			.setOngoing(true)
			.build();
	}

	@Override
	protected String _getUserAgent() {
		// For example, a store name of "Radio" on Android 9 gives "Radio (Android 9)".
		return CustomAppConfig.getCurrent().getStoreAppName() + " (Android " + Build.VERSION.RELEASE + ")";
	}

	@Override
	protected String _getReferrer() {
		// For example, an app id of 42 gives "app_42".
		return "app_" + CustomAppConfig.getCurrent().getAppId();
	}
}
