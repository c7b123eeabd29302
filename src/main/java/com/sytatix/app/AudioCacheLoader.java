/*
 * Background worker that loads a saved audio cache index from private storage and registers it
 * with AudioCacheService. It reports the outcome by local broadcast.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME from the app's private files, registers the
 * map with AudioCacheService.putCache and broadcasts LOADED; a missing file gives FILE_NOT_FOUND
 * and an unreadable one ERROR. Each reply carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.sytatix.app.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String fileName = request.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// load throws FileNotFoundException for a missing file and IllegalArgumentException
			// for a status name it cannot parse. Either way, no map is registered.
			AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.sytatix.app.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which file the reply is about.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
