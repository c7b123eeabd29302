/*
 * Robolectric tests for Audio616332, whose playlist a playlist manager expands before playback.
 * Started intents are handed on with deliver(), and their short names are compared to check which
 * services ran. A local server on port 8000 is started before every test so the media server's
 * playlist and the remote tracks can be fetched. Helpers read titles from the RecyclerView adapter
 * and find rows by uri, because expansion decides where each track lands.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of Audio616332, each from the screen's start as the README's start runs it. Its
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

	/** Hands the started intents on; returns their names. */
	private List<String> deliver()
	{
		return names(phone.deliver());
	}

	/**
	 * "Class ACTION" for each intent (the action's last part), but for the screen's bind intent
	 * (AudioService START), which Robolectric lists as started too.
	 */
	private static List<String> names(List<Intent> intents)
	{
		List<String> started = new ArrayList<>();
		for (Intent intent : intents)
		{
			String action = intent.getAction();
			// The constant is compared first, so a null action does not throw here.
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
		// Row positions depend on the expanded playlist, so tests look them up by uri rather than
		// fixing them.
		return service.getPlaylist().indexOfUri(uri);
	}

	@Test
	public void opensWithItsTitleAndTheExpandedPlaylist()
	{
		openAtNoTrack("Audio616332");

		// The rows are read after deliver, once the expanded entries are in the list.
		deliver();
		String screen = screenText(activity);
		assertTrue(screen, screen.contains("0. Morning Tone - Three rising notes, bundled with the app.\n"));
		assertTrue(screen, screen.contains("1. notags - A track from the media server's playlist.\n"));
		// Morning Tone appears twice: once as row 0 and once among the expanded entries.
		assertEquals("[Morning Tone, notags, Morning Tone, Evening Tone, Bright Chord]", titles());
		// a fresh launch plays the first track
		playsTheFirstTrack("Morning Tone");
	}

	@Test
	public void tapOnARowPlaysIt()
	{
		openPlaying();
		tapOnARowPlaysIt(rowOf("http://media.sytatix.test/audio/tone3.mp3"), "Bright Chord");
	}

	@Test
	public void playPausePrevNextStopAndSeek_theTimeBlinksOnlyWhilePaused()
	{
		openPlaying();
		TextView time = (TextView) activity.findViewById(R.id.time_current);
		// Pausing must make the current time blink, and playing must make it steady and visible
		// again.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue("the time blinks while paused", blinks(time));
		click(R.id.play);
		assertFalse("the time is steady while playing", blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());

		playPausePrevNextStopAndSeek("Morning Tone", "notags");
		assertFalse("the time is steady when stopped", blinks(time));
	}

	@Test
	public void aRotationAfterStopDoesNotPlayTheLaunchTrackAgain()
	{
		// AutoPlayTrack 1 starts playback at the second row.
		open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
		deliver();
		assertEquals("notags", currentTitle());
		menu(R.id.stop);
		// recreate keeps the launch intent with its AutoPlayTrack extra, so this checks that the
		// screen does not start that track again after a stop.
		activity = controller.recreate().get();
		deliver();
		assertTrue(service.isStopped());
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
		shareFromTheMenuAndFromARow(service.getNowPlayingText(), rowOf("http://media.sytatix.test/audio/tone3.mp3"),
				"Bright Chord http://media.sytatix.test/audio/tone3.mp3");
	}

	@Test
	public void trackInfoForTheBundledTrackAndARemoteFile() throws Exception
	{
		openPlaying();
		String asset = trackInfo(0);
		// split drops the trailing empty string, so "a|b|c|d|e|" counts as exactly five fields.
		assertTrue(asset, asset.startsWith("Morning Tone|") && asset.split("\\|").length == 5
				&& asset.endsWith("|Three rising notes, bundled with the app.|"));
		String remote = trackInfo(rowOf("http://media.sytatix.test/audio/tone3.mp3"));
		assertTrue(remote, remote.startsWith("Bright Chord|") && remote.split("\\|").length == 5);
	}

	@Test
	public void aRotationWhileTheBundledTrackInfoLoadsShowsItsInfo() throws Exception
	{
		openPlaying();
		// Opening the info from the context menu starts a load; recreating right away checks that
		// the result reaches the new activity.
		selectContextItem(activity, contextMenu(activity, 0), 6);
		activity = controller.recreate().get();
		// Android shows the progress dialog (3) again as it restores the screen; Robolectric does not
		activity.showDialog(3);
		deliver();
		// The test waits for showingTrackInfo rather than asserting at once, because the info
		// arrives later.
		waitUntil(() -> activity.showingTrackInfo, "the track info after the rotation");
	}

	@Test
	public void aLiveStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		// a saved playlist with a live stream whose host has no status page (a 404: code -3)
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio616332/playlist_1", null);
		Playlist saved = builder.addTracks(new String[] { "tone1.mp3", "http://media.sytatix.test/radio" },
				new String[] { "Morning Tone", "Broken Radio" }, new String[] { "", "Gone quiet." },
				new String[] { "ASSET", "LIVE_STREAM" }).build();
		// Saving this file first means the screen opens with this two-track list, which holds a
		// live stream.
		new Playlist.PlaylistLoader(saved).save(phone.app, PLAYLIST_FILE);
		openPlaying();
		aStreamThatFailedIsNotFetchedAgain(1, "Broken Radio|Gone quiet.|", "metadataTask");
		// lastBadHtml holds the uri whose status page failed.
		assertEquals("http://media.sytatix.test/radio", activity.lastBadHtml);
	}

	@Test
	public void ringtoneNotificationAndAlarmThroughThePrompts()
	{
		openPlaying();
		setSoundThroughThePrompts(0, 3);
		// with both permissions held, the ringtone and the notification sound are set at once
		setSoundAtOnce(0, 1);
		setSoundAtOnce(0, 2);
	}

	@Test
	public void theExpandedPlaylistIsSavedRefreshedAndLoaded()
	{
		open(new Intent(Intent.ACTION_MAIN));
		// A first start with no saved file loads, then expands, then plays, in that order.
		assertEquals(List.of("Audio616332_PlaylistManager LOAD", "Audio616332_PlaylistManager EXPAND",
				"AudioService PLAY"), deliver());
		assertTrue(phone.app.getFileStreamPath(PLAYLIST_FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Audio616332_PlaylistManager.getStatus(activity));

		// refresh expands (and saves) again; the progress shows until it is done
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// While the expansion is pending, the refresh item shows a progress action view; it goes
		// once the intent is delivered.
		assertNotNull(refresh.getActionView());
		assertEquals(List.of("Audio616332_PlaylistManager EXPAND"), deliver());
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio616332_PlaylistManager.getStatus(activity));

		// the next start loads the saved file: nothing is fetched again
		controller.pause().stop().destroy();
		// With the server stopped, any new expansion would fail, so the third start has to come
		// from the saved file.
		standIn.stop();
		open(new Intent(Intent.ACTION_MAIN));
		// (the first SAVE is the last screen's, when it stopped; the loaded list is saved again)
		assertEquals(List.of("Audio616332_PlaylistManager SAVE", "Audio616332_PlaylistManager LOAD",
				"Audio616332_PlaylistManager SAVE"), deliver());
		// The same titles in the same order show that the saved list matches the expanded one.
		assertEquals("[Morning Tone, notags, Morning Tone, Evening Tone, Bright Chord]", titles());
	}

	@Test
	public void theNotificationReopensTheScreenWithoutRestartingPlayback()
	{
		openPlaying();
		// names() drops the bind intent, so any remaining AudioService entry would be a playback
		// command.
		for (String started : names(theNotificationReopensTheScreenWithoutRestartingPlayback(2, "Morning Tone")))
			assertFalse("no command is sent: " + started, started.startsWith("AudioService"));
	}
}
