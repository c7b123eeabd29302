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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The jobs of Audio616388 (J1-J9), each from the screen's start as the README's start runs it. Its
 * playlist names the media server's PLS (rows 0-3 once expanded), the live stream (row 4) and a
 * bundled track (row 5), so the stand-in server answers as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616388Test
{
	private static final String PLAYLIST_FILE = "Audio616388_playlist.json";

	private ScreenTestSupport.Phone phone;
	private AudioService service;
	private ActivityController<Audio616388> controller;
	private Audio616388 activity;
	private MediaHostStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		startStandIn(8000);
		phone = new ScreenTestSupport.Phone();
		service = phone.bindable(AudioService.class);
	}

	@After
	public void tearDown()
	{
		if (activity != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		phone.shutDown();
		standIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void startStandIn(int streamPort) throws Exception
	{
		if (standIn != null)
			standIn.stop();
		standIn = new MediaHostStandIn(new File("src/main/assets"), 0, streamPort, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
	}

	/** Opens the screen and plays Android's part until nothing more is started. */
	private List<Intent> open(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio616388.class, intent).setup();
		activity = controller.get();
		return phone.deliver();
	}

	private void restart()
	{
		controller.pause().stop().destroy();
		phone.deliver();
		open(new Intent(Intent.ACTION_MAIN));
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

	private static boolean started(List<Intent> intents, String action)
	{
		for (Intent intent : intents)
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void j1_opensWithItsExpandedPlaylistAndPlaysTheFirstTrack()
	{
		List<Intent> started = open(new Intent(Intent.ACTION_MAIN));
		assertTrue(started(started, "com.sytatix.app.Audio616388.PlaylistManager.action.LOAD"));
		assertTrue(started(started, "com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND"));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616388\n"));
		assertTrue(screen, screen.contains("[Refresh]"));
		assertTrue(screen, screen.contains(" * 0. notags - A track from the media server's playlist.\n"));
		assertTrue(screen, screen.contains("   1. Morning Tone - A track from the media server's playlist.\n"));
		assertTrue(screen, screen.contains("[Pause]") && !screen.contains("[Play]"));
		Playlist playlist = service.getPlaylist();
		assertEquals(6, playlist.size());
		assertEquals("Sytatix Radio", playlist.getItem(4).title);
		assertEquals("Bright Chord", playlist.getItem(5).title);
		assertTrue(service.isPlaying());
		assertEquals("http://media.sytatix.test/audio/notags.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void j2_tapOnARowPlaysIt()
	{
		open(new Intent(Intent.ACTION_MAIN));
		row(activity, 2).performClick();
		phone.deliver();
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		String screen = screenText(activity);
		assertTrue(screen, screen.contains(" * 2. Evening Tone") && screen.contains("[Pause]"));
	}

	@Test
	public void j3_playPausePrevNextStopAndSeek()
	{
		open(new Intent(Intent.ACTION_MAIN));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screenText(activity).contains("[Play]"));
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Morning Tone", currentTitle());
		click(R.id.prev);
		assertEquals("notags", currentTitle());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.TRACK_MS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		ScreenTestSupport.idleMain();
		assertTrue(service.getPosition() >= 12000 && service.getPosition() < 13000);
		assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screenText(activity).contains("[Play]"));
	}

	@Test
	public void j4_shuffleAndRepeatAreKeptAfterARestart()
	{
		open(new Intent(Intent.ACTION_MAIN));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

		restart();
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
	}

	@Test
	public void j5_shareFromTheMenuAndFromARow()
	{
		open(new Intent(Intent.ACTION_MAIN));
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + service.getNowPlayingText() + " http://media.sytatix.test/audio/notags.mp3",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		selectContextItem(activity, contextMenu(activity, 4), 4);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Sytatix Radio http://stream.sytatix.test:8000/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
		selectContextItem(activity, contextMenu(activity, 5), 4);
		assertEquals("Listening to Bright Chord", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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

	@Test
	public void j6_trackInfoForARemoteFileALiveStreamAndAnAsset() throws Exception
	{
		open(new Intent(Intent.ACTION_MAIN));
		String remote = trackInfo(1);
		assertEquals("Morning Tone|Sytatix Ensemble|Test Tones|2024|A track from the media server's playlist.|", remote);
		String live = trackInfo(4);
		assertTrue(live, live.startsWith("Sytatix Radio") && live.contains("|Stream is online") && live.contains("Bitrate: "));
		String asset = trackInfo(5);
		assertTrue(asset, asset.startsWith("Bright Chord|") && asset.endsWith("A bright chord, bundled with the app.|"));
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void j6_aStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		open(new Intent(Intent.ACTION_MAIN));
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		assertEquals("Sytatix Radio|The live station.|", trackInfo(4));
		assertEquals("http://stream.sytatix.test:8000/stream", activity.lastBadHtml);
		selectContextItem(activity, contextMenu(activity, 4), 6);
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
	public void j7_ringtoneThroughThePromptsThenNotificationAndAlarmSounds()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		open(new Intent(Intent.ACTION_MAIN));
		selectContextItem(activity, contextMenu(activity, 5), 1);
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

		selectContextItem(activity, contextMenu(activity, 4), 1);
		assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
		selectContextItem(activity, contextMenu(activity, 5), 2);
		selectContextItem(activity, contextMenu(activity, 5), 3);
		phone.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void j8_expandSaveLoadAndRefresh() throws Exception
	{
		open(new Intent(Intent.ACTION_MAIN));
		assertTrue(new File(phone.app.getFilesDir(), PLAYLIST_FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio616388_PlaylistManager.getStatus(activity));
		assertEquals("Audio616388/playlist_3", service.getPlaylist().id);

		// loaded from the saved file: the media server is not asked again
		standIn.stop();
		restart();
		assertTrue(screenText(activity).contains("   1. Morning Tone - "));
		assertEquals(6, Audio616388_PlaylistManager.getCurrentPlaylist().size());

		// a refresh that can not reach the server stops its progress and keeps the list
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull("the refresh progress shows", options.findItem(R.id.refresh).getActionView());
		phone.deliver();
		assertNull(options.findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio616388_PlaylistManager.getStatus(activity));
		assertEquals(6, service.getPlaylist().size());

		startStandIn(8000);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull("the refresh progress shows", options.findItem(R.id.refresh).getActionView());
		assertTrue(started(phone.deliver(), "com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND"));
		assertNull(options.findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio616388_PlaylistManager.getStatus(activity));
		assertEquals(6, service.getPlaylist().size());
	}

	@Test
	public void j9_theNotificationReopensTheScreenWithoutRestartingPlayback()
	{
		open(new Intent(Intent.ACTION_MAIN));
		row(activity, 2).performClick();
		phone.deliver();
		PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
		controller.pause().stop().destroy();
		phone.deliver();

		Intent reopen = shadowOf(content).getSavedIntent();
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		assertEquals(Audio616388.class.getName(), reopen.getComponent().getClassName());
		assertFalse("no play command is sent", started(open(reopen), service.getPlayAction()));
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 2. Evening Tone"));
	}
}
