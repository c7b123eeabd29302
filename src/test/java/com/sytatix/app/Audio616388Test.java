/*
 * Drives the Audio616388 screen through Robolectric, one job per test, each starting from
 * openPlaying, which comes from the ScreenTestSupport base along with activity, service, phone and
 * the shared job checks. The @Before method starts the HTTP server on port 8000 before every test,
 * so the remote rows can be fetched. Tests that need the server gone or moved stop it or call
 * startStandIn again with another port. Most tests hand this screen's row indexes and titles to
 * the base helper of the same name. The rest check the playlist manager's intents, saved file and
 * status directly.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The jobs of Audio616388, each from the screen's start as the README's start runs it. Its
 * playlist names the media server's PLS (rows 0-3 once expanded), the live stream (row 4) and a
 * bundled track (row 5), so the stand-in server answers as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616388Test extends ScreenTestSupport<Audio616388>
{
	/**
	 * File the playlist manager writes the expanded list to under the app's files directory;
	 * expandSaveLoadAndRefresh checks it exists after the first open.
	 */
	private static final String PLAYLIST_FILE = "Audio616388_playlist.json";

	public Audio616388Test()
	{
		super(Audio616388.class);
	}

	/**
	 * Runs before each test and so before openPlaying, so the first load and expansion find the
	 * server listening; the live stream's uri in row 4 uses the same port.
	 */
	@Before
	public void setUpStandIn() throws Exception
	{
		startStandIn(8000);
	}

	/**
	 * Linear scan that is true on the first intent whose action equals the given one and false for
	 * an empty list; calling equals on action keeps an intent with a null action from throwing.
	 */
	private static boolean started(List<Intent> intents, String action)
	{
		for (Intent intent : intents)
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void opensWithItsExpandedPlaylistAndPlaysTheFirstTrack()
	{
		// openPlaying returns the intents started while the screen opened; LOAD and EXPAND among
		// them show the manager both read and expanded the playlist.
		List<Intent> started = openPlaying();
		assertTrue(started(started, "com.sytatix.app.Audio616388.PlaylistManager.action.LOAD"));
		assertTrue(started(started, "com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND"));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616388\n"));
		assertTrue(screen, screen.contains("[Refresh]"));
		// The " * " prefix marks the current row and three spaces pad the others, so these two
		// lines show index 0 playing and index 1 not.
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
	public void tapOnARowPlaysIt()
	{
		openPlaying();
		tapOnARowPlaysIt(2, "Evening Tone");
	}

	@Test
	public void playPausePrevNextStopAndSeek()
	{
		openPlaying();
		playPausePrevNextStopAndSeek("notags", "Morning Tone");
	}

	@Test
	public void theTimeBlinksWhilePausedOnlyWhileTheScreenShows()
	{
		openPlaying();
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		click(R.id.pause);
		// controller.pause().stop() takes the activity through onPause and onStop while playback
		// stays paused, so the blinking must end with the screen; after start().resume(),
		// phone.deliver() runs before blinking is checked again.
		assertTrue(blinks(time));
		controller.pause().stop();
		assertFalse("a stopped screen does not blink", blinks(time));
		controller.start().resume();
		phone.deliver();
		assertTrue(blinks(time));
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterARestart()
	{
		openPlaying();
		shuffleAndRepeatFromIndicatorsAndMenusAreKept();
	}

	@Test
	public void shareFromTheMenuAndFromARow()
	{
		openPlaying();
		// a remote track and the live stream add their uri, a bundled track does not
		shareFromTheMenuAndFromARow(service.getNowPlayingText() + " http://media.sytatix.test/audio/notags.mp3",
				4, "Sytatix Radio http://stream.sytatix.test:8000/stream");
		shareRow(5, "Bright Chord");
	}

	@Test
	public void trackInfoForARemoteFileALiveStreamAndAnAsset() throws Exception
	{
		openPlaying();
		String remote = trackInfo(1);
		// The remote row's info is compared whole: its fields joined by "|" and ending in one.
		assertEquals("Morning Tone|Sytatix Ensemble|Test Tones|2024|A track from the media server's playlist.|", remote);
		String live = trackInfo(4);
		assertTrue(live, live.startsWith("Sytatix Radio") && live.contains("|Stream is online") && live.contains("Bitrate: "));
		String asset = trackInfo(5);
		assertTrue(asset, asset.startsWith("Bright Chord|") && asset.endsWith("A bright chord, bundled with the app.|"));
		// Null here, against the uri the failing-stream test expects in it, shows none of the
		// three lookups recorded a bad page.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void aStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		openPlaying();
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		aStreamThatFailedIsNotFetchedAgain(4, "Sytatix Radio|The live station.|", "trackInfoTask");
		// The screen records the uri of the stream whose page failed, port 8000 included.
		assertEquals("http://stream.sytatix.test:8000/stream", activity.lastBadHtml);
	}

	@Test
	public void ringtoneThroughThePromptsThenNotificationAndAlarmSounds()
	{
		openPlaying();
		setSoundThroughThePrompts(5, 1);

		// Context item 1 on the live stream row is refused with a toast, before any prompt.
		selectContextItem(activity, contextMenu(activity, 4), 1);
		assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
		// Items 2 and 3 on the bundled row are each set at once, without the prompts item 1 went
		// through.
		setSoundAtOnce(5, 2);
		setSoundAtOnce(5, 3);
	}

	@Test
	public void expandSaveLoadAndRefresh() throws Exception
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
		// Clicking refresh puts a progress action view on the item; phone.deliver() runs the
		// expansion, which fails with the server down, removes the view and leaves ERROR_EXPANDING
		// while the service keeps all six items.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull("the refresh progress shows", options.findItem(R.id.refresh).getActionView());
		phone.deliver();
		assertNull(options.findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio616388_PlaylistManager.getStatus(activity));
		assertEquals(6, service.getPlaylist().size());

		// With the server back on 8000 the same refresh delivers an EXPAND intent and ends SAVED,
		// still with six items.
		startStandIn(8000);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull("the refresh progress shows", options.findItem(R.id.refresh).getActionView());
		assertTrue(started(phone.deliver(), "com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND"));
		assertNull(options.findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio616388_PlaylistManager.getStatus(activity));
		assertEquals(6, service.getPlaylist().size());
	}

	@Test
	public void theNotificationReopensTheScreenWithoutRestartingPlayback()
	{
		openPlaying();
		theNotificationReopensTheScreenWithoutRestartingPlayback(2, "Evening Tone");
		// the screen was opened with the notification's intent
		assertTrue(activity.getIntent().getBooleanExtra("fromNotification", false));
	}
}
