/*
 * Drives AudioService directly. setUp builds and creates it, takes the instance from its binder,
 * registers a duration for three bundled tones with ShadowMediaPlayer and records each local
 * broadcast in events. Tests set a playlist and call send, which runs onStartCommand with the next
 * id and idles the main looper. They then advance the clock with idle to let the player prepare,
 * play and complete, and compare takeEvents, which joins and clears the events, with the expected
 * order. The last test runs Audio616312_PlaylistManager on this thread through handle to answer
 * the load intent the service starts.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String ACTION = "com.sytatix.app.audio.action.";
	static final String EXTRA = "com.sytatix.app.extra.";
	/**
	 * Every tone gets 3000 ms with 100 ms of preparation, so tests idle 100 ms to reach Playing
	 * and 100 + DURATION to reach a track's end.
	 */
	static final int DURATION = 3000;

	Application app;
	ServiceController<AudioService> controller;
	AudioService service;
	/** Broadcasts received: STATE_CHANGED as its state name, the others by their action's last word. */
	final List<String> events = new ArrayList<String>();
	/**
	 * Pre-incremented, so each command gets a fresh id starting at 1.
	 */
	int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The device's part: MediaPlayer knows each bundled track (by its offset in the package).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] { "tone1.mp3", "tone2.mp3", "tone3.mp3" }) {
			AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new ShadowMediaPlayer.MediaInfo(DURATION, 100));
			fd.close();
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.sytatix.app.broadcast." + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// STATE_CHANGED is recorded as its STATE extra, such as "Playing"; other actions
				// as the text after their last dot.
				events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// A screen binds first and talks to the instance the binder holds.
		AudioServiceBinder<?> binder = (AudioServiceBinder<?>) controller.get().onBind(new Intent(ACTION + "START"));
		service = (AudioService) binder.serviceRef.get();
	}

	/**
	 * Each file is passed for all three text arrays and typed REMOTE when it starts with "http",
	 * ASSET otherwise; the id and class name are Audio616312's, so the notification opens that
	 * screen.
	 */
	static Playlist playlist(String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
			types[i] = files[i].startsWith("http") ? "REMOTE" : "ASSET";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio616312/playlist_0", "Tones");
		builder.className = "com.sytatix.app.Audio616312";
		return builder.addTracks(files, files, files, types).build();
	}

	/**
	 * Integer.MIN_VALUE means no TRACK_INDEX extra, for actions that take none.
	 */
	void send(String action, int index) {
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		if (index != Integer.MIN_VALUE)
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		service.onStartCommand(intent, 0, ++startId);
		idle(0);
	}

	/**
	 * idleFor advances the main looper's clock by millis and runs what falls due, which moves
	 * preparation, position and completion forward.
	 */
	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	String takeEvents() {
		String text = String.join(" ", events);
		events.clear();
		return text;
	}

	@Test
	public void playPausePlayNextPrevStop() {
		service.setPlaylist(playlist("tone1.mp3", "tone2.mp3", "tone3.mp3"));
		send("PLAY", 0);
		// PLAY emits the text and track changes before Preparing, and the duration stays -1 until
		// preparation ends.
		assertEquals("NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED Preparing", takeEvents());
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals(-1, service.getDuration());
		idle(100);
		assertEquals("Playing", takeEvents());
		assertTrue(service.hasMedia());
		assertEquals(DURATION, service.getDuration());
		assertEquals("tone1.mp3", service.getNowPlayingText());
		idle(1000);
		assertEquals(1000, service.getPosition());

		// While playing, the notification opens the playlist's screen marked as from the notification.
		Intent open = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.sytatix.app.Audio616312", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertFalse(open.hasExtra("AutoPlayTrack"));

		// Pausing freezes the position: another 1000 ms idle leaves it at 1000.
		send("PAUSE", Integer.MIN_VALUE);
		assertEquals("Paused", takeEvents());
		idle(1000);
		assertEquals(1000, service.getPosition());
		send("PLAY", 0);
		assertEquals("Playing", takeEvents());
		// seekTo broadcasts POSITION_CHANGED only, with no state change.
		service.seekTo(2000);
		idle(0);
		assertEquals("POSITION_CHANGED", takeEvents());
		assertEquals(2000, service.getPosition());

		// NEXT prepares tone2 from scratch, giving the full event run; PREV goes back to index 0
		// and plays it.
		send("NEXT", Integer.MIN_VALUE);
		idle(100);
		assertEquals("tone2.mp3", service.getCurrentItem().uri);
		assertEquals("NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED Preparing Playing", takeEvents());
		send("PREV", Integer.MIN_VALUE);
		idle(100);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// STOP releases the media, sets the position to -1 and ends the foreground; after destroy
		// the duration is still -1.
		send("STOP", Integer.MIN_VALUE);
		assertTrue(service.isStopped());
		assertFalse(service.hasMedia());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		controller.destroy();
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void trackThatEndsAdvancesByRepeatMode() {
		Playlist playlist = playlist("tone1.mp3", "tone2.mp3", "tone3.mp3");
		service.setPlaylist(playlist);
		// PLAY on the last index with repeat off: after preparation and the whole track the
		// service stops.
		send("PLAY", 2);
		idle(100 + DURATION);
		assertTrue("OFF stops after the last track", service.isStopped());

		// ALL_TRACKS wraps from index 2 to 0; the extra 100 ms covers the next track's
		// preparation.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		idle(100 + DURATION + 100);
		assertEquals("ALL_TRACKS starts over", "tone1.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// ONE_TRACK, set while tone1 plays, prepares tone1 again at its end.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		takeEvents();
		idle(DURATION + 100);
		assertEquals("ONE_TRACK plays it again", "tone1.mp3", service.getCurrentItem().uri);
		assertEquals("NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED Preparing Playing", takeEvents());
	}

	@Test
	public void failuresInARowStopAfterThree() {
		// All four remote uris throw when set as a data source, so PLAY at 0 fails at indexes 0, 1
		// and 2; the third failure in a row stops at index 2, ending with Stopped then ERROR.
		for (int i = 1; i <= 4; i++)
			ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.sytatix.test/audio/gone" + i + ".mp3"), new IOException("gone"));
		service.setPlaylist(playlist("http://media.sytatix.test/audio/gone1.mp3", "http://media.sytatix.test/audio/gone2.mp3",
				"http://media.sytatix.test/audio/gone3.mp3", "http://media.sytatix.test/audio/gone4.mp3", "tone1.mp3"));
		send("PLAY", 0);
		assertTrue(service.isStopped());
		assertEquals(3, service.errorCount);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(takeEvents().endsWith("Stopped ERROR"));

		// A failure then a track that plays: the count starts again.
		service.errorCount = 0;
		send("PLAY", 3);
		idle(100);
		assertTrue(service.isPlaying());
		assertEquals("tone1.mp3", service.getCurrentItem().uri);
		assertEquals(0, service.errorCount);
	}

	@Test
	public void playByPlaylistIdLoadsItThroughItsManager() {
		Audio616312_PlaylistManager.setCurrentPlaylist(playlist("tone1.mp3", "tone2.mp3"));
		// The manager saves the playlist to Audio616312_playlist.json first, so the later load
		// intent finds it.
		handle(new Intent(Audio616312_PlaylistManager.ACTION_SAVE).putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616312_playlist.json"));

		// With no playlist yet in the service, PLAY by id goes to Preparing at once and shows the
		// title from the intent before anything is loaded.
		send(playById("Audio616312_playlist.json"));
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Evening Tone", service.getNowPlayingText());
		// Android's part: the load intent starts the manager, which runs it on its worker thread.
		handle(shadowOf(app).getNextStartedService());
		idle(100);
		// After the load, index 1 of the loaded playlist, tone2, plays.
		assertTrue(service.isPlaying());
		assertEquals("tone2.mp3", service.getCurrentItem().uri);
		assertEquals("Audio616312/playlist_0", service.getPlaylist().id);

		// A playlist its manager can not load ends the wait with an error.
		service.setPlaylist(null);
		takeEvents();
		// missing.json was never saved, so the manager's load fails and the service ends with
		// Stopped then ERROR.
		send(playById("missing.json"));
		handle(shadowOf(app).getNextStartedService());
		idle(0);
		assertTrue(service.isStopped());
		assertTrue(takeEvents().endsWith("Stopped ERROR"));
	}

	Intent playById(String file) {
		// IdGenerator.nextId() gives each PendingIntent its own request code.
		Intent load = Audio616312_PlaylistManager.createLoadIntent(app, file);
		return new Intent(ACTION + "PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "Audio616312/playlist_0")
				.putExtra(EXTRA + "TITLE", "Evening Tone")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio616312_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * Sends a ready-made intent the same way as send(action, index).
	 */
	void send(Intent intent) {
		service.onStartCommand(intent, 0, ++startId);
		idle(0);
	}

	/** Runs a manager's intent as its worker thread would. */
	void handle(Intent intent) {
		// A fresh manager is built and created for each intent and onHandleIntent runs on this
		// thread, so its work is done when handle returns.
		Robolectric.buildService(Audio616312_PlaylistManager.class).create().get().onHandleIntent(intent);
	}
}
