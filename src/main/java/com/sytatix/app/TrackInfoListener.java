/*
 * Single-method callback taking the four tags in the order title, album, artist, year.
 */
package com.sytatix.app;

/**
 * Receives the tags of a bundled or remote audio file (AssetInfoTask, HttpInfoTask) on the main
 * thread. A tag the file does not have is an empty string.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(String title, String album, String artist, String year);
}
