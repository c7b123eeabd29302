/*
 * Background worker, run in the foreground, that marks one track as downloaded in a named cache
 * index. It uses the registered map if there is one and otherwise loads the file, then writes the
 * index back and reports by local broadcast.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that was not the current one
 * (action SET_DOWNLOADED): in the map registered under AUDIO_CACHE_FILENAME, or else that file
 * as read from the app's private files, item KEY gets its file PATH, its flag and status
 * DOWNLOADED, and the file is written back. SAVED, or ERROR, carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.sytatix.app.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sytatix.app.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.sytatix.app.extra.KEY";
	private static final String EXTRA_PATH = "com.sytatix.app.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Any other action is ignored, and no reply is sent.
		if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
			return;
		}
		String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				// A missing or unreadable file throws here, which ends in ERROR with nothing
				// written.
				cache = AudioCacheMap.load(this, fileName);
			}
			cache.setFilePath(key, request.getStringExtra(EXTRA_PATH));
			cache.setItemFlag(key, true);
			// The status is set last, so a listener that hears DOWNLOADED finds the path and the
			// flag already set.
			cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// Saving writes the whole map, including any other change already made in a registered
			// map.
			cache.save(this, fileName);
			result = "SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent("com.sytatix.app.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
