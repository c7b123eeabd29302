/*
 * Runs the four screen-specific playlist managers, each its own IntentService class found by name,
 * through one set of tests that loop over SCREENS. setUp registers a single local receiver for
 * every manager's broadcasts. handle gives an action to a manager's onHandleIntent on the test
 * thread, idles the main looper so the broadcasts arrive, and returns them as one string. Each
 * manager keeps its current playlist in statics on its own class, reached through
 * getCurrentPlaylist and setCurrentPlaylist. The status a screen reads back comes from that
 * screen's own shared preferences file.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four managers are one template written four times, so each test runs them all. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys carry no screen name, so the same keys serve all four managers, while actions,
	 * broadcasts, class names and preference names all embed the screen.
	 */
	static final String EXTRA = "com.sytatix.app.PlaylistManager.extra.";
	/**
	 * Each entry is the prefix for a manager class (screen + "_PlaylistManager"), its action and
	 * broadcast names, its preferences file and its playlist file name.
	 */
	static final String[] SCREENS = { "Audio616312", "Audio616332", "Audio616348", "Audio616388" };

	Application app;
	/** Each broadcast as "NAME" or "NAME:STATUS" when it carries a status. */
	final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// One filter holds all 4 × 5 = 20 broadcast actions, so whichever manager a test drives,
		// its broadcasts are collected.
		IntentFilter filter = new IntentFilter();
		for (String screen : SCREENS)
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction("com.sytatix.app." + screen + ".PlaylistManager.broadcast." + name);
		// Filter matching rejects an intent that carries any category the filter lacks, so this
		// lets broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, e.g. "...broadcast.PLAYLIST_NOT_LOADED"
				// gives "PLAYLIST_NOT_LOADED", so the result does not show which screen sent it.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// A status becomes a suffix, e.g. "PLAYLIST_NOT_LOADED:STALE"; a broadcast without
				// one is recorded by name alone.
				broadcasts.add(status != null ? name + ":" + status : name);
			}
		}, filter);
	}

	static Class<?> managerClass(String screen) throws ClassNotFoundException {
		// Throws ClassNotFoundException when the screen has no such manager class.
		return Class.forName("com.sytatix.app." + screen + "_PlaylistManager");
	}

	@SuppressWarnings("unchecked")
	IntentService create(String screen) throws Exception {
		// create() runs onCreate; the unchecked cast holds only because every manager class is an
		// IntentService.
		return Robolectric.buildService((Class<IntentService>) managerClass(screen)).create().get();
	}

	/** Runs the intent as the manager's worker thread does, then delivers its broadcasts. */
	String handle(IntentService manager, String screen, String action, Intent intent) throws Exception {
		// Callers pass only the action suffix such as "LOAD"; the screen prefix is added here to
		// match what that manager handles.
		intent.setAction("com.sytatix.app." + screen + ".PlaylistManager.action." + action);
		// onHandleIntent is protected, hence the reflective lookup and setAccessible;
		// getDeclaredMethod finds it only if the manager class declares it itself.
		Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Runs synchronously on the test thread, so the work is complete when invoke returns; a
		// thrown exception comes back wrapped in InvocationTargetException.
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
		// this idle the list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		String text = String.join(" ", broadcasts);
		// Cleared so each call returns only its own broadcasts; a call that sent none returns "".
		broadcasts.clear();
		return text;
	}

	/** The status its screen reads back from the shared preferences. */
	String storedStatus(String screen) {
		// Returns null when that screen's preferences hold no STATUS.
		return app.getSharedPreferences("com.sytatix.app." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	Playlist current(String screen) throws Exception {
		// The method is static, hence invoke(null); each manager class holds its own current
		// playlist.
		return (Playlist) managerClass(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	void setCurrent(String screen, Playlist playlist) throws Exception {
		managerClass(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	/** An unexpanded placeholder, as a screen builds it before its first expansion. */
	static Playlist placeholder(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist_0", screen);
		// The cover URL is set so the test can check that expansion carries it over from the
		// placeholder.
		builder.coverImageUrl = "http://media.sytatix.test/cover.png";
		return builder.build();
	}

	static Intent expandIntent(String file) {
		// All four screens get the Audio616312 arrays, which is why every expansion ends with four
		// tracks; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616312_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616312_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616312_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616312_track_types)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandSavesAndLoadIsFreshUntilTheExpansionIsADayOld() throws Exception {
		for (String screen : SCREENS) {
			String file = screen + "_playlist.json";
			IntentService manager = create(screen);
			// Expansion starts from the current playlist: its id and cover are expected to survive
			// into the result.
			setCurrent(screen, placeholder(screen));
			assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(manager, screen, "EXPAND", expandIntent(file)));
			assertEquals("SAVED", storedStatus(screen));
			Playlist expanded = current(screen);
			assertEquals(screen, 4, expanded.size());
			assertEquals(screen + "/playlist_0", expanded.id);
			assertEquals("http://media.sytatix.test/cover.png", expanded.coverImageUrl);

			// A LOAD without a maximum age allows one day.
			Intent load = new Intent().putExtra(EXTRA + "FILENAME", file);
			assertEquals(screen, "PLAYLIST_LOADED", handle(manager, screen, "LOAD", load));
			assertEquals("FRESH", storedStatus(screen));
			assertTrue(screen, current(screen).matches(expanded));
			// After LOAD the current playlist is the loaded copy; putting the expanded instance
			// back lets the timestamp change below reach the file through SAVE.
			setCurrent(screen, expanded);

			// The file keeps the expansion time: one expanded 25 hours ago is stale.
			expanded.timestamp -= 25 * 60 * 60 * 1000L;
			assertEquals(screen, "PLAYLIST_SAVED", handle(manager, screen, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file)));
			assertEquals(screen, "PLAYLIST_NOT_LOADED:STALE", handle(manager, screen, "LOAD", load));
			assertEquals("STALE", storedStatus(screen));
			// A stale load broadcasts and stores STALE but does not replace the current playlist.
			assertSame("a stale file leaves the playlist", expanded, current(screen));
			assertEquals(screen, "PLAYLIST_NOT_LOADED:NOT_FOUND", handle(manager, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json")));
		}
	}

	@Test
	public void aFileThatIsNotAPlaylistIsALoadingError() throws Exception {
		for (String screen : SCREENS) {
			String file = screen + "_playlist.json";
			try (java.io.OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				// Overwrites whatever file a previous step left, so the load meets text that is
				// not a playlist.
				out.write("not a playlist".getBytes("UTF-8"));
			}
			assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", handle(create(screen), screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)));
			assertEquals("ERROR_LOADING", storedStatus(screen));
		}
	}

	@Test
	public void cancelStopsLaterLoadsAndExpansions() throws Exception {
		for (String screen : SCREENS) {
			String file = screen + "_playlist.json";
			setCurrent(screen, placeholder(screen));
			// A separate manager instance expands first, so a saved file and a current playlist
			// exist before the cancel.
			handle(create(screen), screen, "EXPAND", expandIntent(file));
			Playlist expanded = current(screen);

			IntentService manager = create(screen);
			// CANCEL goes through onStartCommand rather than handle; the assertions below expect
			// every later LOAD and EXPAND on this same instance to end in ERROR with a CANCELLED
			// status.
			manager.onStartCommand(new Intent("com.sytatix.app." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
			assertEquals(screen, "ERROR:CANCELLED_LOADING", handle(manager, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)));
			assertEquals("CANCELLED_LOADING", storedStatus(screen));
			// A cancelled load must leave the current playlist instance untouched, as must a
			// cancelled expansion below.
			assertSame(screen, expanded, current(screen));
			assertEquals(screen, "ERROR:CANCELLED_EXPANDING", handle(manager, screen, "EXPAND", expandIntent(file)));
			assertSame(screen, expanded, current(screen));
		}
	}
}
