/*
 * Robolectric tests for the Audio616312 screen on a fixed 400x720dp configuration. Each test opens
 * the screen through ScreenTestSupport and runs a shared scenario against this screen's rows:
 * bundled tones, a remote file at row 2 and a live stream at row 3. Tests that read remote info
 * first start the local server with startStandIn, so the tasks have something to fetch.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs of Audio616312, each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616312Test extends ScreenTestSupport<Audio616312>
{
	public Audio616312Test()
	{
		super(Audio616312.class);
	}

	@Test
	public void opensWithTitleRowsAndControlsAtNoTrack()
	{
		String screen = openAtNoTrack("Audio616312");
		assertTrue(screen, screen.contains("0. Morning Tone - Three rising notes, bundled with the app.\n"));
		assertTrue(screen, screen.contains("3. Sytatix Radio - The live station.\n"));
		notExpandable(screen);
		playsTheFirstTrack("Morning Tone");
	}

	@Test
	public void aLaunchWhileATrackPlaysKeepsIt()
	{
		openPlaying();
		tapRow(1);
		seekTo(12000);
		// The position is checked with >= because playback moves on past the seek point between
		// the seek and the check.
		restart();
		assertEquals("Evening Tone", currentTitle());
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 12000);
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
		playPausePrevNextStopAndSeek("Morning Tone", "Evening Tone");
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterARestart()
	{
		openPlaying();
		shuffleAndRepeatFromIndicatorsAndMenusAreKept();
		// the repeat indicator shows the kept mode in the toolbar's active colour
		int active = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(activity, ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme)));
		assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void shareFromTheMenuAndFromARow()
	{
		openPlaying();
		// Row 2 is the remote file, so its share text is its title followed by its uri.
		shareFromTheMenuAndFromARow(service.getNowPlayingText(), 2, "Bright Chord http://media.sytatix.test/audio/tone3.mp3");
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception
	{
		startStandIn(8000);
		openPlaying();
		String asset = trackInfo(0);
		// Track info fields are joined with "|". The bundled track's text starts with its title
		// and ends with the playlist description plus a trailing separator.
		assertTrue(asset, asset.startsWith("Morning Tone|") && asset.endsWith("Three rising notes, bundled with the app.|"));
		String remote = trackInfo(2);
		// The remote file only has to give its title and at least four fields.
		assertTrue(remote, remote.startsWith("Bright Chord|") && remote.split("\\|").length >= 4);
		String live = trackInfo(3);
		// The live stream's info comes from its status page, so it carries the online state and
		// bitrate.
		assertTrue(live, live.contains("Stream is online") && live.contains("Bitrate: "));
	}

	@Test
	public void aStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		openPlaying();
		aStreamThatFailedIsNotFetchedAgain(3, "Sytatix Radio|The live station.|", "trackInfoTask");
	}

	@Test
	public void alarmSoundThroughTheWriteSettingsAndStoragePrompts()
	{
		openPlaying();
		setSoundThroughThePrompts(1, 3);
		// with both permissions held, ringtone (group 1) and notification sound (2) go straight on
		setSoundAtOnce(0, 1);
		setSoundAtOnce(0, 2);
	}

	@Test
	public void theNotificationReopensTheScreenWithoutRestartingPlayback()
	{
		openPlaying();
		theNotificationReopensTheScreenWithoutRestartingPlayback(1, "Evening Tone");
	}
}
