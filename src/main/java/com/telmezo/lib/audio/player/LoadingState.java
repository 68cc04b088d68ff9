/*
 * Lists loading stages. PlayerManager reports UNLOADED while no service is bound.
 */
package com.telmezo.lib.audio.player;

public enum LoadingState {
	UNLOADED,
	LOADING,
	LOADED
}
