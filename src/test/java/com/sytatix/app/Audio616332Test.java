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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of Audio616332 (J1-J9), each from the screen's start as the README's start runs it. Its
 * playlist is a bundled track and the media server's M3U playlist, expanded through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616332Test extends ScreenTestSupport<Audio616332>
{
	private static final String PLAYLIST_FILE = "Audio616332_playlist.json";

	public Audio616332Test()
	{
		super(Audio616332.class);
	}

	@Before
	public void setUpStandIn() throws Exception
	{
		startStandIn(8000);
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
		tapRow(bright);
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

		seekTo(12000);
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
		Menu options = preparedOptionsMenu();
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
		assertEquals("Listening to " + service.getNowPlayingText(), sharedText());

		selectContextItem(activity, contextMenu(activity, rowOf("http://media.sytatix.test/audio/tone3.mp3")), 4);
		assertEquals("Listening to Bright Chord http://media.sytatix.test/audio/tone3.mp3", sharedText());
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
		idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	@Test
	public void j7_ringtoneNotificationAndAlarmThroughThePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		setSoundThroughThePrompts(0, 3);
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
		open(new Intent(Intent.ACTION_MAIN));
		assertEquals(List.of("Audio616332_PlaylistManager LOAD", "Audio616332_PlaylistManager EXPAND",
				"AudioService PLAY"), deliver());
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
		tapRow(2);
		String playing = currentTitle();
		Intent reopen = closeAndTakeTheNotificationIntent();

		assertEquals(Audio616332.class.getName(), reopen.getComponent().getClassName());
		open(reopen);
		for (String started : deliver())
			assertFalse("no command is sent: " + started, started.startsWith("AudioService"));
		assertTrue(service.isPlaying());
		assertEquals(playing, currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 2. " + playing));
	}
}
