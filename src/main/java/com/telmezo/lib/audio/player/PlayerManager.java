/*
 * Binds to a PlayerService subclass at construction and reads the player's state through the bound
 * service. Until the binding connects, or after it drops, the getters fall back to UNLOADED,
 * STOPPED or null. Commands are sent as started-service intents carrying an action name and
 * extras, so they work even before the binding completes.
 */
package com.telmezo.lib.audio.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.waveform.WaveformProvider;

/**
 * The app's handle on its PlayerService: state is read through the bound service, commands go
 * to it as started-service intents.
 */
public class PlayerManager {
	private final Context _context;
	private final Class<? extends PlayerService> _serviceClass;
	/**
	 * Set and cleared by Connection, whose callbacks run on the main thread. Null means not yet
	 * bound, or disconnected.
	 */
	private PlayerService _service;

	public PlayerManager(Context context, Class<? extends PlayerService> serviceClass) {
		_context = context;
		_serviceClass = serviceClass;

		// BIND_AUTO_CREATE creates the service when it is not running, so the getters become live
		// once onServiceConnected arrives.
		_context.bindService(new Intent(_context, _serviceClass), new Connection(), Context.BIND_AUTO_CREATE);
	}

	public LoadingState getLoadingState() {
		return _service != null ? _service.getLoadingState() : LoadingState.UNLOADED;
	}

	public PlaybackState getPlaybackState() {
		return _service != null ? _service.getPlaybackState() : PlaybackState.STOPPED;
	}

	public Episode getCurrentEpisode() {
		return _service != null ? _service.getCurrentEpisode() : null;
	}

	public WaveformProvider getWaveformProvider() {
		return _service != null ? _service.getWaveformProvider() : null;
	}

	public void play(Episode episode) {
		// The episode travels as a Serializable extra under EPISODE, next to the PLAY action.
		_context.startService(_createIntent("PLAY").putExtra("EPISODE", episode));
	}

	public void stop() {
		_context.startService(_createIntent("STOP"));
	}

	public void seek(int offset) {
		// The offset is sent as an int extra under OFFSET.
		_context.startService(_createIntent("SEEK").putExtra("OFFSET", offset));
	}

	private Intent _createIntent(String action) {
		return new Intent(_context, _serviceClass).setAction(action);
	}

	private class Connection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Expects the service's binder to be a PlayerService.PlayerServiceBinder. Any other
			// binder type throws ClassCastException here.
			_service = ((PlayerService.PlayerServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_service = null;
		}
	}
}
