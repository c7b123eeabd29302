/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, and setRingtone copies, registers and sets the
 * sound. Any failure becomes a single ERROR broadcast. On API 29 and later the file is written
 * through a new media store entry; earlier it is written straight into the public folder and then
 * registered by its path.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: copies it (a bundled
 * asset under the playlist's folder, or a remote file) to the matching public folder of external
 * storage, registers it as that kind of sound and sets it with RingtoneManager. Reports
 * RINGTONE_SET, or ERROR when any step fails, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.sytatix.app.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		// Extras are named with PREFIX; a missing type falls back to ringtone.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try {
			setRingtone(item, folder, type);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = PREFIX + "ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		// Any type other than alarm or notification goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last path segment: "audio/tone3.mp3" gives "tone3.mp3". A uri
		// with no slash is used whole, since lastIndexOf returns -1 and substring(0) keeps
		// everything.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		// Assets are opened under the playlist folder when one is given: folder "tones" with uri
		// "a.mp3" opens "tones/a.mp3".
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		ContentValues values = new ContentValues();
		// An empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		// Exactly one of the three flags is true for each of the three known types.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		// The finally closes the source on every path; copy closes the destination itself.
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// The media store places the file in the public folder and hands out a stream to it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null insert counts as failure before any bytes are written.
				if (uri == null)
					throw new IOException("Not registered: " + name);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// mkdirs is tried only when the folder is missing; if it fails the request ends in
				// ERROR.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				File file = new File(dir, name);
				// A file with the same name in that folder is overwritten.
				copy(in, new FileOutputStream(file));
				// DATA is set after the copy, so the entry points at a complete file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null)
					throw new IOException("Not registered: " + file);
			}
		} finally {
			in.close();
		}
		// On Android 6 and later this needs the write-settings permission; without it the
		// SecurityException is caught above as a RuntimeException.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// RingtoneManager ignores a uri it cannot use without throwing.
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			throw new IOException("Not set as default: " + uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// read returns -1 only at end of stream; each chunk writes exactly the n bytes read.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			// out is closed even when reading fails, so callers only have to close in.
			out.close();
		}
	}
}
