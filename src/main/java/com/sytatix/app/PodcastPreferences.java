/*
 * Reads the player type from the default shared preferences.
 */
package com.sytatix.app;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's shared playback preferences.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
