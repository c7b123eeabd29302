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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

/** The jobs of Audio616348 (J1-J9), each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616348Test
{
	private static final String RADIO = "http://media.sytatix.test/radio";

	private ScreenTestSupport.Phone phone;
	private AudioService service;
	private ActivityController<Audio616348> controller;
	private Audio616348 activity;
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

	private Audio616348 open(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio616348.class, intent).setup();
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

	private String currentTitle()
	{
		return service.getCurrentItem().title;
	}

	@Test
	public void j1_opensWithTitleRowsAndControlsAtNoTrack()
	{
		open(new Intent(Intent.ACTION_MAIN));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616348\n"));
		assertTrue(screen, screen.contains("track: No track  0:00 / 0:00"));
		assertTrue(screen, screen.contains("[Play]") && !screen.contains("[Pause]"));
		assertTrue(screen, screen.contains("0. Untagged Tone - A plain tone whose file has no tags.\n"));
		assertTrue(screen, screen.contains("2. Broken Radio - A station that does not answer as a stream.\n"));
		// J8: this playlist is not expandable: no manager is started and there is no refresh item
		assertFalse(screen, screen.contains("[Refresh]"));
		for (Intent started : phone.deliver())
			assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		// a fresh launch then plays the first track
		assertTrue(service.isPlaying());
		assertEquals("Untagged Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 0. Untagged Tone"));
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
		assertEquals("Untagged Tone", currentTitle());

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
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		controller.pause().stop().destroy();
		open(new Intent(Intent.ACTION_MAIN));
		phone.deliver();
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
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

		// a remote item adds its uri
		selectContextItem(activity, contextMenu(activity, 2), 4);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Broken Radio " + RADIO, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The track info dialog's visible texts, "|" after each. */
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

	@Test
	public void j6_trackInfoOfTaggedAndUntaggedAssetsAndTheBadStreamSkip() throws Exception
	{
		standIn = new MediaHostStandIn(new File("src/main/assets"), 0, 8000, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
		openPlaying();
		// the tags of tone2.mp3 (title, artist, album, year), then the playlist's description
		assertEquals("Evening Tone|Sytatix Ensemble|Test Tones|2025|Three falling notes, bundled with the app.|", trackInfo(1));
		assertEquals("Untagged Tone|A plain tone whose file has no tags.|", trackInfo(0));

		// media.sytatix.test has no stream port: its 7.html is a 404 (-3), so the dialog shows no
		// stream figures and the uri is kept as bad
		assertEquals("Broken Radio|A station that does not answer as a stream.|", trackInfo(2));
		assertEquals(RADIO, activity.lastBadHtml);
		selectContextItem(activity, contextMenu(activity, 2), 6);
		assertNull("no fetch is started", activity.trackInfoTask);
		ScreenTestSupport.idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	private void writeSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), mode);
	}

	@Test
	public void j7_ringtoneNotificationAndAlarmSoundThroughThePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		// the ringtone through both prompts: write settings, then storage
		selectContextItem(activity, contextMenu(activity, 1), 1);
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
		assertEquals(SetRingtoneService.class.getName(), phone.deliver().get(0).getComponent().getClassName());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
		// with both granted, notification and alarm sound go straight to the service
		selectContextItem(activity, contextMenu(activity, 1), 2);
		selectContextItem(activity, contextMenu(activity, 0), 3);
		phone.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
		// a live stream cannot be a sound
		selectContextItem(activity, contextMenu(activity, 2), 3);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j9_theNotificationReopensTheScreenWithoutRestartingPlayback()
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
