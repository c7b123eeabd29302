package com.sytatix.app;

import static com.sytatix.app.ScreenTestSupport.contextMenu;
import static com.sytatix.app.ScreenTestSupport.row;
import static com.sytatix.app.ScreenTestSupport.screenText;
import static com.sytatix.app.ScreenTestSupport.selectContextItem;
import static com.sytatix.app.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytatix.stubs.MediaHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The jobs of Audio616312 (J1-J9), each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616312Test
{
	private ScreenTestSupport.Phone phone;
	private AudioService service;
	private ActivityController<Audio616312> controller;
	private Audio616312 activity;
	private MediaHostStandIn standIn;

	@Before
	public void setUp()
	{
		phone = new ScreenTestSupport.Phone();
		service = phone.bindable(AudioService.class);
	}

	@After
	public void tearDown()
	{
		if (activity != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		phone.shutDown();
		if (standIn != null)
			standIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Audio616312 open(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio616312.class, intent).setup();
		return activity = controller.get();
	}

	/** Opens the screen fresh and lets the auto-play of a fresh launch start the first track. */
	private List<Intent> openPlaying()
	{
		open(new Intent(Intent.ACTION_MAIN));
		return phone.deliver();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		phone.deliver();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		phone.deliver();
	}

	private void restart()
	{
		controller.pause().stop().destroy();
		open(new Intent(Intent.ACTION_MAIN));
		phone.deliver();
	}

	private String currentTitle()
	{
		return service.getCurrentItem().title;
	}

	@Test
	public void j1_opensWithTitleRowsAndControlsAtNoTrack()
	{
		open(new Intent(Intent.ACTION_MAIN));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616312\n"));
		assertTrue(screen, screen.contains("track: No track  0:00 / 0:00"));
		assertTrue(screen, screen.contains("[Play]") && !screen.contains("[Pause]"));
		assertTrue(screen, screen.contains("0. Morning Tone - Three rising notes, bundled with the app.\n"));
		assertTrue(screen, screen.contains("3. Sytatix Radio - The live station.\n"));
		// J8: this playlist is not expandable: no manager is started and there is no refresh item
		assertFalse(screen, screen.contains("[Refresh]"));
		for (Intent started : phone.deliver())
			assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		// a fresh launch then plays the first track
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 0. Morning Tone"));
	}

	@Test
	public void j2_tapOnARowPlaysIt()
	{
		openPlaying();
		row(activity, 1).performClick();
		phone.deliver();
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		String screen = screenText(activity);
		assertTrue(screen, screen.contains(" * 1. Evening Tone") && screen.contains("[Pause]"));
	}

	@Test
	public void j3_playPausePrevNextStopAndSeek()
	{
		openPlaying();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screenText(activity).contains("[Play]"));
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Evening Tone", currentTitle());
		click(R.id.prev);
		assertEquals("Morning Tone", currentTitle());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.TRACK_MS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		ScreenTestSupport.idleMain();
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 12000 && service.getPosition() < 13000);
		assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screenText(activity).contains("[Play]"));
	}

	@Test
	public void j4_shuffleAndRepeatFromIndicatorsAndMenusAreKept()
	{
		openPlaying();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

		restart();
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		int active = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(activity, ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme)));
		assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
	}

	@Test
	public void j5_shareFromTheMenuAndFromARow()
	{
		openPlaying();
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + service.getNowPlayingText(), sent.getStringExtra(Intent.EXTRA_TEXT));

		selectContextItem(activity, contextMenu(activity, 2), 4);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Bright Chord http://media.sytatix.test/audio/tone3.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private String trackInfo(int position) throws InterruptedException
	{
		activity.showingTrackInfo = false;
		selectContextItem(activity, contextMenu(activity, position), 6);
		waitUntil(() -> activity.showingTrackInfo, "the track info of row " + position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
		{
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == TextView.VISIBLE)
				text.append(view.getText()).append('|');
		}
		dialog.dismiss();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on
		// every showDialog, so the next one is made anew
		activity.removeDialog(2);
		return text.toString();
	}

	private void startStandIn(int streamPort) throws Exception
	{
		standIn = new MediaHostStandIn(new File("src/main/assets"), 0, streamPort, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
	}

	@Test
	public void j6_trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception
	{
		startStandIn(8000);
		openPlaying();
		String asset = trackInfo(0);
		assertTrue(asset, asset.startsWith("Morning Tone|") && asset.endsWith("Three rising notes, bundled with the app.|"));
		String remote = trackInfo(2);
		assertTrue(remote, remote.startsWith("Bright Chord|") && remote.split("\\|").length >= 4);
		String live = trackInfo(3);
		assertTrue(live, live.contains("Stream is online") && live.contains("Bitrate: "));
	}

	@Test
	public void j6_aStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		openPlaying();
		assertEquals("Sytatix Radio|The live station.|", trackInfo(3));
		selectContextItem(activity, contextMenu(activity, 3), 6);
		assertNull("no fetch is started", activity_pendingTask());
		ScreenTestSupport.idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	private Object activity_pendingTask()
	{
		return org.robolectric.util.ReflectionHelpers.getField(activity, "pendingTask");
	}

	private void writeSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), mode);
	}

	@Test
	public void j7_alarmSoundThroughTheWriteSettingsAndStoragePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		selectContextItem(activity, contextMenu(activity, 1), 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idleMain();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		List<Intent> started = phone.deliver();
		assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
		// with both permissions held, ringtone (group 1) and notification sound (2) go straight on
		selectContextItem(activity, contextMenu(activity, 0), 1);
		selectContextItem(activity, contextMenu(activity, 0), 2);
		assertEquals(2, phone.deliver().size());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void j9_theNotificationReopensTheScreenWithoutRestartingPlayback() throws Exception
	{
		openPlaying();
		row(activity, 1).performClick();
		phone.deliver();
		PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
		controller.pause().stop().destroy();

		open(shadowOf(content).getSavedIntent());
		for (Intent handed : phone.deliver())
			assertFalse("playback is not restarted", service.getPlayAction().equals(handed.getAction()));
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 1. Evening Tone"));
	}
}
