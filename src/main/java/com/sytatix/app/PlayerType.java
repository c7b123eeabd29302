/*
 * Lists only STREAM, the one name a stored player type can read back as.
 */
package com.sytatix.app;

/**
 * How the screens play a track; stored by name in the app's preferences (see PodcastPreferences).
 */
public enum PlayerType {
	STREAM
}
