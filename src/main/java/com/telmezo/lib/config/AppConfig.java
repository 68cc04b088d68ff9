/*
 * Holds abstract settings that the app must supply, here a single string id that the library
 * reads.
 */
package com.telmezo.lib.config;

/**
 * The app's settings that the library reads.
 */
public abstract class AppConfig {
	public abstract String getHockeyAppId();
}
