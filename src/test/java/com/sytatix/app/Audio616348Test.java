package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio616348 (J1-J9), each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616348Test extends ScreenTestSupport<Audio616348>
{
	private static final String RADIO = "http://media.sytatix.test/radio";

	public Audio616348Test()
	{
		super(Audio616348.class);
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
		tapRow(1);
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

		seekTo(12000);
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

		restart();
		Menu options = preparedOptionsMenu();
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
		assertEquals("Listening to " + service.getNowPlayingText(), sharedText());

		// a remote item adds its uri
		selectContextItem(activity, contextMenu(activity, 2), 4);
		assertEquals("Listening to Broken Radio " + RADIO, sharedText());
	}

	@Test
	public void j6_trackInfoOfTaggedAndUntaggedAssetsAndTheBadStreamSkip() throws Exception
	{
		startStandIn(8000);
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
		idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	@Test
	public void j7_ringtoneNotificationAndAlarmSoundThroughThePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		// the ringtone through both prompts: write settings, then storage
		setSoundThroughThePrompts(1, 1);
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
		tapRow(1);
		open(closeAndTakeTheNotificationIntent());
		for (Intent handed : phone.deliver())
			assertFalse("playback is not restarted", service.getPlayAction().equals(handed.getAction()));
		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 1. Evening Tone"));
	}
}
