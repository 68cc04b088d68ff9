/*
 * Builds the process-wide state once, when the app starts. The config is made current first, and
 * one EventBus and one user-preferences store are shared by the managers. Each manager is
 * registered in Managers under its class so screens and services can look it up. The constructor
 * arguments fix the order: ApiManager comes before UserManager, DataManager and EpisodeManager,
 * and TimerManager comes before EpisodeRealtimeManager.
 */
package com.telmezo.custom;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.CustomPlayerService;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.TimerManager;

import de.greenrobot.event.EventBus;

/**
 * The start of the app: its settings, the managers (each registered before the ones that are
 * handed it, since the player service reads them from Managers) and the image loader.
 */
public class CustomApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		CustomAppConfig appConfig = new CustomAppConfig(this);
		// Must come first, because CustomPlayerService and CustomAppSupportManager read the config
		// through CustomAppConfig.getCurrent.
		CustomAppConfig.setCurrent(appConfig);
		
		EventBus bus = EventBus.getDefault();
		// A "user" preferences file, private to the app, shared by UserManager and DataManager
		// through this one object.
		CustomUserConfig userConfig = new CustomUserConfig(getSharedPreferences("user", MODE_PRIVATE));
		
		TimerManager timerManager = new TimerManager();
		Managers.register(TimerManager.class, timerManager);
		
		// The API base URL comes from config.xml. Every endpoint path is appended to it.
		ApiManager api = new ApiManager(appConfig.getApiBaseUrl());
		Managers.register(ApiManager.class, api);
		
		UserManager userManager = new UserManager(bus, api, userConfig);
		Managers.register(UserManager.class, userManager);
		
		// The app id from config.xml selects which app's data DataManager loads.
		DataManager dataManager = new DataManager(bus, api, userConfig, appConfig.getAppId());
		Managers.register(DataManager.class, dataManager);
		
		Managers.register(EpisodeManager.class, new EpisodeManager(bus, api, userManager));
		Managers.register(EpisodeRealtimeManager.class, new EpisodeRealtimeManager(api, timerManager));
		Managers.register(CustomAppSupportManager.class, new CustomAppSupportManager(this, dataManager, userManager));
		
		// Last: it binds the player service, which reads the managers above
		Managers.register(PlayerManager.class, new PlayerManager(this, CustomPlayerService.class));
		
		// The shared ImageLoader must be initialised before any image is loaded; this uses its
		// default configuration.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
