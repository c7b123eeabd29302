/*
 * Calls SetRingtoneService.onHandleIntent directly under Robolectric and records the local
 * broadcasts it sends. A bundled asset must become the default alarm: a MediaStore row under the
 * alarms directory with IS_ALARM set, holding exactly as many bytes as the asset. An asset that
 * cannot be opened must produce an error broadcast. The receiver records each action's suffix, so
 * the final assertion checks both the outcomes and their order.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every action and extra key is this prefix plus a suffix; the receiver strips it, so results
	 * read RINGTONE_SET or ERROR.
	 */
	static final String PREFIX = "com.sytatix.app.SetRingtoneService.";

	@Test
	public void bundledTrackBecomesTheDefaultAlarmAndAnUnreadableOneIsAnError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An IntentFilter rejects any intent carrying a category it does not list, so adding the
		// default category lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		// The service is only created, never started; onHandleIntent runs on this thread, so each
		// intent's work is finished when the call returns.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

		AudioItem tone = new AudioItem("tone1.mp3", "Morning Tone", "", "", "", "", AudioItem.Type.ASSET);
		service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", tone)
				.putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		Cursor row = app.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null);
		assertTrue(row.moveToFirst());
		assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_ALARMS));
		assertEquals(1, row.getInt(1));
		row.close();
		InputStream copy = app.getContentResolver().openInputStream(alarm);
		// The asset must be smaller than 20000 bytes: once the buffer is full, read is asked for 0
		// bytes, returns 0 and ends the loop.
		byte[] bytes = new byte[20000];
		int length = 0;
		for (int n; (n = copy.read(bytes, length, bytes.length - length)) > 0; )
			length += n;
		copy.close();
		AssetFileDescriptor asset = app.getAssets().openFd("audio/tone1.mp3");
		assertEquals(asset.getLength(), length);
		asset.close();

		AudioItem missing = new AudioItem("missing.mp3", "Missing", "", "", "", "", AudioItem.Type.ASSET);
		service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", missing)
				.putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		// LocalBroadcastManager delivers on the main looper, so nothing reaches results until the
		// looper is idled; both broadcasts then arrive in send order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[RINGTONE_SET, ERROR]", results.toString());
	}
}
