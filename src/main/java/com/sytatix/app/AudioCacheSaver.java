/*
 * Background worker that saves one registered audio cache index to private storage while running
 * as a foreground service. It reports SAVED or ERROR by local broadcast, and its static
 * startForeground is shared with AudioCacheUpdater.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under FILENAME to that file in
 * the app's private files, then broadcasts SAVED, or ERROR when there is no such map or the write
 * fails. Each reply carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.sytatix.app.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The cache's workers that are started with startForegroundService go to the foreground in
	 * onStartCommand, in the notification channel AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
		// All the workers post under the same notification id, so together they show a single
		// ongoing notification.
		service.startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Going to the foreground before the work is queued keeps a service started with
		// startForegroundService within the platform's deadline for calling startForeground.
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String fileName = request.getStringExtra(EXTRA_FILENAME);
		// A null result means no map is registered under that name, which gives ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent("com.sytatix.app.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
