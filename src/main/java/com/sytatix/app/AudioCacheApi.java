/*
 * Declares only the listener type through which AudioCacheMap reports item status changes.
 */
package com.sytatix.app;

/**
 * What AudioCacheService offers its clients; StatusListener hears every status change of a
 * cache item.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
