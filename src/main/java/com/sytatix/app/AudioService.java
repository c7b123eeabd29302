package com.sytatix.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started and bound service that plays a playlist's tracks.
 */
public class AudioService extends Service {

	/** Stored by name (name() / valueOf), so the constants are exactly these. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioService>(this);
	}
}
