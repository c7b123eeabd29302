/*
 * A plain mutable record whose fields are public and changed in place. A new item has an empty
 * fileName, no local file, status NONE and value 0.
 */
package com.sytatix.app;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the audio cache. fileName is the
 * name of its file in the cache directory; hasLocalFile is set once that file has arrived.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean hasLocalFile;
	/**
	 * Starts as the empty string rather than null, so a path can be built from it without a null
	 * check.
	 */
	public String fileName = "";
	public Status status = Status.NONE;
	/**
	 * The int kept by setItemValue (the screens keep a playback position in it).
	 */
	public int value;

	/**
	 * A new item that holds nothing: no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
