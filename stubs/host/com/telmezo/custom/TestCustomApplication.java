// Stands in for the part of a device that hosts the app's player service: Robolectric's
// bindService answers with a binder registered beforehand, and started-service intents are only
// recorded, so this host builds the real CustomPlayerService and hands it its intents.
package com.telmezo.custom;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ProgressBar;

import com.telmezo.custom.player.CustomPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public class TestCustomApplication extends CustomApplication {
	private ServiceController<CustomPlayerService> _service;
	
	@Override
	public void onCreate() {
		// A new process starts with a new event bus (the managers below register on the default one)
		try {
			Field field = EventBus.class.getDeclaredField("defaultInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// AppCompat's TintResources load drawable classes through the JVM's class loader; a first
		// ProgressBar made with the app's resources caches the sandbox's class instead
		new ProgressBar(this);
		
		_service = Robolectric.buildService(CustomPlayerService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(
			new ComponentName(this, CustomPlayerService.class), _service.get().onBind(null));
		
		super.onCreate();
		
		_service.create();
	}
	
	/**
	 * Hands every intent started since the last call to the player service.
	 */
	public void handIntents() {
		Intent intent;
		
		while ((intent = shadowOf(this).getNextStartedService()) != null) {
			// flags are always 0 and startId always 1 here, while Android gives each start a new,
			// rising id.
			_service.get().onStartCommand(intent, 0, 1);
		}
	}
	
	public static void handStartedIntents() {
		((TestCustomApplication)RuntimeEnvironment.getApplication()).handIntents();
	}
}
