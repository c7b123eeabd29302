package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The jobs of Audio616312 (J1-J9), each from the screen's start as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class Audio616312Test extends ScreenTestSupport<Audio616312>
{
	public Audio616312Test()
	{
		super(Audio616312.class);
	}

	@Test
	public void j1_opensWithTitleRowsAndControlsAtNoTrack()
	{
		open(new Intent(Intent.ACTION_MAIN));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: Audio616312\n"));
		assertTrue(screen, screen.contains("track: No track  0:00 / 0:00"));
		assertTrue(screen, screen.contains("[Play]") && !screen.contains("[Pause]"));
		assertTrue(screen, screen.contains("0. Morning Tone - Three rising notes, bundled with the app.\n"));
		assertTrue(screen, screen.contains("3. Sytatix Radio - The live station.\n"));
		// J8: this playlist is not expandable: no manager is started and there is no refresh item
		assertFalse(screen, screen.contains("[Refresh]"));
		for (Intent started : phone.deliver())
			assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		// a fresh launch then plays the first track
		assertTrue(service.isPlaying());
		assertEquals("Morning Tone", currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * 0. Morning Tone"));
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
		assertEquals("Morning Tone", currentTitle());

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
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);

		restart();
		Menu options = preparedOptionsMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		int active = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(activity, ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme)));
		assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
	}

	@Test
	public void j5_shareFromTheMenuAndFromARow()
	{
		openPlaying();
		menu(R.id.share);
		assertEquals("Listening to " + service.getNowPlayingText(), sharedText());

		selectContextItem(activity, contextMenu(activity, 2), 4);
		assertEquals("Listening to Bright Chord http://media.sytatix.test/audio/tone3.mp3", sharedText());
	}

	@Test
	public void j6_trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception
	{
		startStandIn(8000);
		openPlaying();
		String asset = trackInfo(0);
		assertTrue(asset, asset.startsWith("Morning Tone|") && asset.endsWith("Three rising notes, bundled with the app.|"));
		String remote = trackInfo(2);
		assertTrue(remote, remote.startsWith("Bright Chord|") && remote.split("\\|").length >= 4);
		String live = trackInfo(3);
		assertTrue(live, live.contains("Stream is online") && live.contains("Bitrate: "));
	}

	@Test
	public void j6_aStreamThatFailedIsNotFetchedAgain() throws Exception
	{
		startStandIn(8001);  // port 8000 is then no stream: its 7.html answers 404 (-3)
		openPlaying();
		assertEquals("Sytatix Radio|The live station.|", trackInfo(3));
		selectContextItem(activity, contextMenu(activity, 3), 6);
		assertNull("no fetch is started", activity_pendingTask());
		idleMain();
		assertTrue(activity.showingTrackInfo);
	}

	private Object activity_pendingTask()
	{
		return org.robolectric.util.ReflectionHelpers.getField(activity, "pendingTask");
	}

	@Test
	public void j7_alarmSoundThroughTheWriteSettingsAndStoragePrompts()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		openPlaying();
		setSoundThroughThePrompts(1, 3);
		List<Intent> started = phone.deliver();
		assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
		// with both permissions held, ringtone (group 1) and notification sound (2) go straight on
		selectContextItem(activity, contextMenu(activity, 0), 1);
		selectContextItem(activity, contextMenu(activity, 0), 2);
		assertEquals(2, phone.deliver().size());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void j9_theNotificationReopensTheScreenWithoutRestartingPlayback() throws Exception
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
