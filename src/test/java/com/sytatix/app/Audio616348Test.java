/*
 * Robolectric tests for the Audio616348 screen, whose rows are an untagged bundled tone, a tagged
 * one and, at row 2, a live stream that does not answer as a stream. They run the shared scenarios
 * for playback controls, sharing, track info and sound setting. They also check the screen's
 * special cases: the live stream's failed status page is remembered, and it is refused as a sound.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio616348, each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616348Test extends ScreenTestSupport<Audio616348>
{
	/**
	 * The live stream's uri appears both in row 2's share text and as the expected bad uri.
	 */
	private static final String RADIO = "http://media.sytatix.test/radio";

	public Audio616348Test()
	{
		super(Audio616348.class);
	}

	@Test
	public void opensWithTitleRowsAndControlsAtNoTrack()
	{
		String screen = openAtNoTrack("Audio616348");
		assertTrue(screen, screen.contains("0. Untagged Tone - A plain tone whose file has no tags.\n"));
		assertTrue(screen, screen.contains("2. Broken Radio - A station that does not answer as a stream.\n"));
		notExpandable(screen);
		playsTheFirstTrack("Untagged Tone");
	}

	@Test
	public void tapOnARowPlaysIt()
	{
		openPlaying();
		tapOnARowPlaysIt(1, "Evening Tone");
	}

	@Test
	public void playPausePrevNextStopAndSeek()
	{
		openPlaying();
		playPausePrevNextStopAndSeek("Untagged Tone", "Evening Tone");
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterARestart()
	{
		openPlaying();
		shuffleAndRepeatFromIndicatorsAndMenusAreKept();
		// repeat all stays on with shuffle off
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void shareFromTheMenuAndFromARow()
	{
		openPlaying();
		// a remote item adds its uri
		shareFromTheMenuAndFromARow(service.getNowPlayingText(), 2, "Broken Radio " + RADIO);
	}

	@Test
	public void trackInfoOfTaggedAndUntaggedAssetsAndTheBadStreamSkip() throws Exception
	{
		startStandIn(8000);
		openPlaying();
		// the tags of tone2.mp3 (title, artist, album, year), then the playlist's description
		assertEquals("Evening Tone|Sytatix Ensemble|Test Tones|2025|Three falling notes, bundled with the app.|", trackInfo(1));
		// With no tags, the text has only the playlist title and description.
		assertEquals("Untagged Tone|A plain tone whose file has no tags.|", trackInfo(0));

		// media.sytatix.test has no stream port: its 7.html is a 404 (-3), so the dialog shows no
		// stream figures and the uri is kept as bad
		aStreamThatFailedIsNotFetchedAgain(2, "Broken Radio|A station that does not answer as a stream.|", "trackInfoTask");
		// The uri whose status page answered 404 is recorded as bad, so it is not fetched again.
		assertEquals(RADIO, activity.lastBadHtml);
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundThroughThePrompts()
	{
		openPlaying();
		// This takes a sound request through the permission prompts before the requests that run
		// at once.
		setSoundThroughThePrompts(1, 1);
		// with both granted, notification and alarm sound go straight to the service
		setSoundAtOnce(1, 2);
		setSoundAtOnce(0, 3);
		// a live stream cannot be a sound
		selectContextItem(activity, contextMenu(activity, 2), 3);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNotificationReopensTheScreenWithoutRestartingPlayback()
	{
		openPlaying();
		theNotificationReopensTheScreenWithoutRestartingPlayback(1, "Evening Tone");
	}
}
