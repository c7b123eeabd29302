package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class Audio616388Test extends ScreenTestSupport<Audio616388>
{
	private static final String PLAYLIST_FILE = "Audio616388_playlist.json";

	public Audio616388Test()
	{
		super(Audio616388.class);
	}

	@Before
	public void setUpStandIn() throws Exception
	{
		startStandIn(8000);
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
		List<Intent> started = openPlaying();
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
		openPlaying();
		tapRow(2);
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		String screen = screenText(activity);
		assertTrue(screen, screen.contains(" * 2. Evening Tone") && screen.contains("[Pause]"));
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
		assertEquals("Morning Tone", currentTitle());
		click(R.id.prev);
		assertEquals("notags", currentTitle());

		seekTo(12000);
		assertTrue(service.getPosition() >= 12000 && service.getPosition() < 13000);
		assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screenText(activity).contains("[Play]"));
	}

	@Test
	public void j4_shuffleAndRepeatAreKeptAfterARestart()
	{
		openPlaying();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

		restart();
		Menu options = preparedOptionsMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
	}

	@Test
	public void j5_shareFromTheMenuAndFromARow()
	{
		openPlaying();
		menu(R.id.share);
		assertEquals("Listening to " + service.getNowPlayingText() + " http://media.sytatix.test/audio/notags.mp3", sharedText());

		selectContextItem(activity, contextMenu(activity, 4), 4);
		assertEquals("Listening to Sytatix Radio http://stream.sytatix.test:8000/stream", sharedText());
		selectContextItem(activity, contextMenu(activity, 5), 4);
		assertEquals("Listening to Bright Chord", sharedText());
	}

	@Test
	public void j6_trackInfoForARemoteFileALiveStreamAndAnAsset() throws Exception
	{
		openPlaying();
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
		openPlaying();
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		assertEquals("Sytatix Radio|The live station.|", trackInfo(4));
		assertEquals("http://stream.sytatix.test:8000/stream", activity.lastBadHtml);
		selectContextItem(activity, contextMenu(activity, 4), 6);
		assertNull("no fetch is started", activity.trackInfoTask);
		idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	@Test
	public void j7_ringtoneThroughThePromptsThenNotificationAndAlarmSounds()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		setSoundThroughThePrompts(5, 1);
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
		openPlaying();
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
		openPlaying();
		tapRow(2);
		Intent reopen = closeAndTakeTheNotificationIntent();

		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		assertEquals(Audio616388.class.getName(), reopen.getComponent().getClassName());
		open(reopen);
		assertFalse("no play command is sent", started(phone.deliver(), service.getPlayAction()));
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 2. Evening Tone"));
	}
}
