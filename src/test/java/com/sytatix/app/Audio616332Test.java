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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of Audio616332 (J1-J9), each from the screen's start as the README's start runs it. Its
 * playlist is a bundled track and the media server's M3U playlist, expanded through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616332Test
{
	private static final String PLAYLIST_FILE = "Audio616332_playlist.json";

	private ScreenTestSupport.Phone phone;
	private AudioService service;
	private ActivityController<Audio616332> controller;
	private Audio616332 activity;
	private MediaHostStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		phone = new ScreenTestSupport.Phone();
		service = phone.bindable(AudioService.class);
		standIn = new MediaHostStandIn(new File("src/main/assets"), 0, 8000, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager outlives a test: the screen's receivers go with it
		controller.pause().stop().destroy();
		standIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Audio616332 open(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio616332.class, intent).setup();
		return activity = controller.get();
	}

	/** Opens the screen fresh: its playlist is loaded or expanded, and a fresh launch plays track 0. */
	private List<String> openPlaying()
	{
		open(new Intent(Intent.ACTION_MAIN));
		return deliver();
	}

	/**
	 * Hands the started intents on; returns "Class ACTION" for each (the action's last part), but
	 * for the screen's bind intent (AudioService START), which Robolectric lists as started too.
	 */
	private List<String> deliver()
	{
		List<String> started = new ArrayList<>();
		for (Intent intent : phone.deliver())
		{
			String action = intent.getAction();
			if (!"com.sytatix.app.audio.action.START".equals(action))
				started.add(intent.getComponent().getShortClassName().replace(".", "") + " "
					+ (action == null ? "" : action.substring(action.lastIndexOf('.') + 1)));
		}
		return started;
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		deliver();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		deliver();
	}

	private void restart()
	{
		controller.pause().stop().destroy();
		openPlaying();
	}

	private String currentTitle()
	{
		return service.getCurrentItem().title;
	}

	private String titles()
	{
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		return titles.toString();
	}

	private int rowOf(String uri)
	{
		return service.getPlaylist().indexOfUri(uri);
	}

	@Test
	public void j1_opensWithItsTitleAndTheExpandedPlaylist()
	{
		open(new Intent(Intent.ACTION_MAIN));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616332\n"));
		assertTrue(screen, screen.contains("track: No track  0:00 / 0:00"));
		assertTrue(screen, screen.contains("[Play]") && !screen.contains("[Pause]"));

		deliver();
		screen = screenText(activity);
		assertTrue(screen, screen.contains("0. Morning Tone - Three rising notes, bundled with the app.\n"));
		assertTrue(screen, screen.contains("1. notags - A track from the media server's playlist.\n"));
		assertEquals("[Morning Tone, notags, Morning Tone, Evening Tone, Bright Chord]", titles());
		// a fresh launch plays the first track
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 0. Morning Tone"));
	}

	@Test
	public void j2_tapOnARowPlaysIt()
	{
		openPlaying();
		int bright = rowOf("http://media.sytatix.test/audio/tone3.mp3");
		row(activity, bright).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Bright Chord", currentTitle());
		String screen = screenText(activity);
		assertTrue(screen, screen.contains(" * " + bright + ". Bright Chord") && screen.contains("[Pause]"));
	}

	@Test
	public void j3_playPausePrevNextStopAndSeek_theTimeBlinksOnlyWhilePaused()
	{
		openPlaying();
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screenText(activity).contains("[Play]"));
		assertTrue("the time blinks while paused", blinks(time));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertFalse("the time is steady while playing", blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());
		String first = currentTitle();
		click(R.id.next);
		assertEquals(service.getPlaylist().getItem(1).title, currentTitle());
		click(R.id.prev);
		assertEquals(first, currentTitle());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(ScreenTestSupport.TRACK_MS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		ScreenTestSupport.idleMain();
		assertEquals(12, service.getPosition() / 1000);
		assertEquals("0:12", time.getText().toString());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screenText(activity).contains("[Play]"));
		assertFalse("the time is steady when stopped", blinks(time));
	}

	/** Whether the current-time view hides at some tick within two seconds. */
	private static boolean blinks(TextView time)
	{
		boolean hidden = false;
		for (int i = 0; i < 8; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			hidden |= time.getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void j4_shuffleAndRepeatFromIndicatorsAndMenusAreKept()
	{
		openPlaying();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		restart();
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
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

		selectContextItem(activity, contextMenu(activity, rowOf("http://media.sytatix.test/audio/tone3.mp3")), 4);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Bright Chord http://media.sytatix.test/audio/tone3.mp3",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private String trackInfo(int position) throws InterruptedException
	{
		activity.showingTrackInfo = false;
		selectContextItem(activity, contextMenu(activity, position), 6);
		waitUntil(() -> activity.showingTrackInfo, "the track info of row " + position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text })
		{
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE)
				text.append(view.getText()).append('|');
		}
		dialog.dismiss();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on
		// every showDialog, so the next one is made anew
		activity.removeDialog(2);
		return text.toString();
	}

	@Test
	public void j6_trackInfoForTheBundledTrackAndARemoteFile() throws Exception
	{
		openPlaying();
		String asset = trackInfo(0);
		assertTrue(asset, asset.startsWith("Morning Tone|") && asset.split("\\|").length == 5
				&& asset.endsWith("|Three rising notes, bundled with the app.|"));
		String remote = trackInfo(rowOf("http://media.sytatix.test/audio/tone3.mp3"));
		assertTrue(remote, remote.startsWith("Bright Chord|") && remote.split("\\|").length == 5);
	}

	@Test
	public void j6_aLiveStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		// a saved playlist with a live stream whose host has no status page (a 404: code -3)
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio616332/playlist_1", null);
		Playlist saved = builder.addTracks(new String[] { "tone1.mp3", "http://media.sytatix.test/radio" },
				new String[] { "Morning Tone", "Broken Radio" }, new String[] { "", "Gone quiet." },
				new String[] { "ASSET", "LIVE_STREAM" }).build();
		new Playlist.PlaylistLoader(saved).save(phone.app, PLAYLIST_FILE);
		openPlaying();
		assertEquals("Broken Radio|Gone quiet.|", trackInfo(1));
		assertEquals("http://media.sytatix.test/radio", activity.lastBadHtml);
		selectContextItem(activity, contextMenu(activity, 1), 6);
		assertNull("no fetch is started", activity.metadataTask);
		ScreenTestSupport.idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	/** The user's answer on the system's write-settings screen. */
	private void writeSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), mode);
	}

	@Test
	public void j7_ringtoneNotificationAndAlarmThroughThePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		selectContextItem(activity, contextMenu(activity, 0), 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idleMain();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(List.of("SetRingtoneService "), deliver());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));

		// with both permissions held, the ringtone and the notification sound are set at once
		selectContextItem(activity, contextMenu(activity, 0), 1);
		selectContextItem(activity, contextMenu(activity, 0), 2);
		assertEquals(List.of("SetRingtoneService ", "SetRingtoneService "), deliver());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void j8_theExpandedPlaylistIsSavedRefreshedAndLoaded()
	{
		assertEquals(List.of("Audio616332_PlaylistManager LOAD", "Audio616332_PlaylistManager EXPAND",
				"AudioService PLAY"), openPlaying());
		assertTrue(phone.app.getFileStreamPath(PLAYLIST_FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Audio616332_PlaylistManager.getStatus(activity));

		// refresh expands (and saves) again; the progress shows until it is done
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertEquals(List.of("Audio616332_PlaylistManager EXPAND"), deliver());
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio616332_PlaylistManager.getStatus(activity));

		// the next start loads the saved file: nothing is fetched again
		controller.pause().stop().destroy();
		standIn.stop();
		open(new Intent(Intent.ACTION_MAIN));
		// (the first SAVE is the last screen's, when it stopped; the loaded list is saved again)
		assertEquals(List.of("Audio616332_PlaylistManager SAVE", "Audio616332_PlaylistManager LOAD",
				"Audio616332_PlaylistManager SAVE"), deliver());
		assertEquals("[Morning Tone, notags, Morning Tone, Evening Tone, Bright Chord]", titles());
	}

	@Test
	public void j9_theNotificationReopensTheScreenWithoutRestartingPlayback() throws Exception
	{
		openPlaying();
		row(activity, 2).performClick();
		deliver();
		String playing = currentTitle();
		PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
		controller.pause().stop().destroy();

		open(shadowOf(content).getSavedIntent());
		for (String started : deliver())
			assertFalse("no command is sent: " + started, started.startsWith("AudioService"));
		assertTrue(service.isPlaying());
		assertEquals(playing, currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 2. " + playing));
	}
}
