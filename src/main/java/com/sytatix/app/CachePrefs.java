/*
 * Answers the cache's yes-or-no settings from the external storage state alone. All three methods
 * come down to the same test, so they always agree with each other.
 */
package com.sytatix.app;

import android.os.Environment;

/**
 * The audio cache's settings. The cache lives on external storage (the SD card), so each of them
 * holds while that storage is mounted.
 */
public final class CachePrefs {
	private CachePrefs() {}

	/**
	 * External storage is mounted and writable, so cache files can be written and deleted.
	 */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED grants read and write access. MEDIA_MOUNTED_READ_ONLY and every other
		// state count as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A cached file counts as existing only while the cache's storage is there.
	 */
	public static boolean isCacheAvailable() {
		return isStorageAvailable();
	}

	/**
	 * Queued downloads are started in the background whenever there is storage to take them.
	 */
	public static boolean isBackgroundDownload() {
		return isStorageAvailable();
	}
}
