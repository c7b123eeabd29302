/*
 * Checks the Playlist model without any screen: building from resource arrays, expanding remote
 * M3U and PLS playlists, saving and loading through PlaylistLoader, stepping under repeat and
 * shuffle modes, comparisons, and AudioItem kinds and parceling. Tests that need the network call
 * startProxy. It starts a JDK HttpServer on the loopback interface and points the http.proxyHost
 * and http.proxyPort properties at it, so requests for the media host reach its handler, which
 * records each URL in requested. tearDown stops the server and restores the earlier property
 * values only when a proxy was started.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private Application app;
	private HttpServer server;
	/**
	 * Every URL the proxy saw, in order; the cancellation test uses it to show that a cancelled
	 * builder fetched nothing.
	 */
	private final List<String> requested = new ArrayList<String>();
	/**
	 * The property values from before startProxy, null when a property was unset.
	 */
	private String oldProxyHost, oldProxyPort;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The properties are changed only by startProxy, so they are restored only when a server
		// was started.
		if (server != null) {
			server.stop(0);
			restore("http.proxyHost", oldProxyHost);
			restore("http.proxyPort", oldProxyPort);
		}
	}

	private static void restore(String key, String value) {
		// System.setProperty throws NullPointerException on a null value, so an absent earlier
		// value is restored by clearing the property.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	/** A proxy on 127.0.0.1 that serves the media host's two playlists; anything else is a 404. */
	private void startProxy() throws Exception {
		// Port 0 lets the system pick a free port, read back when the proxy port property is set;
		// backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A request sent through an HTTP proxy names the absolute URL, so the whole URL is
			// compared, host included.
			String url = exchange.getRequestURI().toString();
			requested.add(url);
			String body = null;
			// The M3U holds one entry with #EXTINF, a comment line and a relative entry; the PLS
			// lists File2 before File1 and gives a title only to entry 1.
			if (url.equals("http://media.sytatix.test/playlists/audio.m3u"))
				body = "#EXTM3U\n#EXTINF:3,Bright Chord\nhttp://media.sytatix.test/audio/tone3.mp3\n"
						+ "# a comment\n/audio/notags.mp3\n";
			else if (url.equals("http://media.sytatix.test/playlists/audio.pls"))
				body = "[playlist]\nNumberOfEntries=2\nFile2=http://media.sytatix.test/audio/tone2.mp3\n"
						+ "File1=http://media.sytatix.test/audio/tone1.mp3\nTitle1=Morning Tone\nVersion=2\n";
			byte[] data = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells HttpServer there is no body, used for the 404; a 200 declares
			// the exact byte count.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? data.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		});
		server.start();
		// The earlier values are saved before being overwritten, so tearDown can put them back.
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private Playlist.PlaylistBuilder fromScreen(String screen) {
		Resources res = app.getResources();
		// The second builder argument is null here, unlike the managers' placeholders, which pass
		// the screen.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist", null);
		// The four arrays are looked up by name, e.g. Audio616332 and "files" gives
		// Audio616332_track_files.
		return builder.addTracks(res.getStringArray(arrayId(screen, "files")), res.getStringArray(arrayId(screen, "titles")),
				res.getStringArray(arrayId(screen, "descriptions")), res.getStringArray(arrayId(screen, "types")));
	}

	private int arrayId(String screen, String kind) {
		// getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
		// Resources.NotFoundException.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private static String kinds(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++)
			text.append(playlist.getItem(i).type).append(' ').append(playlist.getItem(i).uri).append('\n');
		return text.toString();
	}

	private static Playlist playlist(String id, String... uris) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String uri : uris)
			items.add(new AudioItem(uri, uri.toUpperCase(), "", "", "", "", AudioItem.Type.REMOTE));
		Playlist playlist = new Playlist(items);
		playlist.id = id;
		return playlist;
	}

	@Test
	public void screensWithoutRemotePlaylistsAreBuiltFromTheirArrays() {
		// Only Audio616332 and Audio616388 contain remote playlists to expand; the other two
		// screens are built from their arrays alone.
		assertFalse(Playlist.isExpandable(app, R.array.Audio616312_track_types, R.array.Audio616312_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio616348_track_types, R.array.Audio616348_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio616332_track_types, R.array.Audio616332_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio616388_track_types, R.array.Audio616388_track_files));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio616312/playlist_0";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The builder fills the list from the four arrays; id and repeat mode set beforehand must
		// carry into the built playlist.
		Playlist playlist = builder.fromResources(app, R.array.Audio616312_track_files, R.array.Audio616312_track_titles,
				R.array.Audio616312_track_descriptions, R.array.Audio616312_track_types).build();
		assertEquals("ASSET tone1.mp3\nASSET tone2.mp3\nREMOTE http://media.sytatix.test/audio/tone3.mp3\n"
				+ "LIVE_STREAM http://stream.sytatix.test:8000/stream\n", kinds(playlist));
		assertEquals("Bright Chord", playlist.getItem(2).title);
		// folder and className come from the builder made with the application, not from the
		// arrays.
		assertEquals("audio", playlist.folder);
		assertEquals(app.getClass().getName(), playlist.className);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// A freshly built playlist has no current track until playback picks one.
		assertEquals(-1, playlist.getCurrentIndex());

		Playlist bad = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio616348_track_files,
				R.array.Audio616348_track_titles, R.array.Audio616348_track_descriptions, R.array.Audio616348_track_types).build();
		// Three entries, with the asset that lacks tags first and a live stream last.
		assertEquals("ASSET notags.mp3\nASSET tone2.mp3\nLIVE_STREAM http://media.sytatix.test/radio\n", kinds(bad));
	}

	@Test
	public void bundledAssetsExistWithTheirTags() throws Exception {
		Set<String> assets = new HashSet<String>(Arrays.asList(app.getAssets().list("audio")));
		for (String screen : new String[] { "Audio616312", "Audio616332", "Audio616348", "Audio616388" }) {
			String[] files = app.getResources().getStringArray(arrayId(screen, "files"));
			String[] types = app.getResources().getStringArray(arrayId(screen, "types"));
			// Only ASSET entries need a bundled file; REMOTE and LIVE_STREAM entries are URLs.
			for (int i = 0; i < files.length; i++)
				if (types[i].equals("ASSET"))
					assertTrue(files[i], assets.contains(files[i]));
		}
		byte[] head = new byte[3];
		// An MP3 with an ID3v2 tag starts with the bytes "ID3"; notags.mp3 must not, to cover the
		// untagged case.
		app.getAssets().open("audio/tone1.mp3").read(head);
		assertEquals("ID3", new String(head, StandardCharsets.ISO_8859_1));
		app.getAssets().open("audio/notags.mp3").read(head);
		assertNotEquals("ID3", new String(head, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void remotePlaylistsExpandIntoTheirEntries() throws Exception {
		// The build below fetches the remote playlists, so the proxy must be running first.
		startProxy();
		Playlist m3u = fromScreen("Audio616332").build();
		// The M3U's comment line is skipped, and its relative entry resolves against the
		// playlist's host, giving notags.mp3 on the media host.
		assertEquals("ASSET tone1.mp3\nREMOTE http://media.sytatix.test/audio/tone3.mp3\n"
				+ "REMOTE http://media.sytatix.test/audio/notags.mp3\n", kinds(m3u));
		// #EXTINF gives a title; an entry without one takes the playlist entry's title.
		assertEquals("Bright Chord", m3u.getItem(1).title);
		assertEquals("Media server", m3u.getItem(2).title);
		// Expansion stamps the playlist with a time, which the managers later compare against the
		// maximum age.
		assertTrue(m3u.timestamp > 0);

		Playlist pls = fromScreen("Audio616388").build();
		// The PLS entries come out in index order even though File2 comes first in the body; the
		// array's later live stream and asset keep their places after them.
		assertEquals("REMOTE http://media.sytatix.test/audio/tone1.mp3\nREMOTE http://media.sytatix.test/audio/tone2.mp3\n"
				+ "LIVE_STREAM http://stream.sytatix.test:8000/stream\nASSET tone3.mp3\n", kinds(pls));
		assertEquals("Morning Tone", pls.getItem(0).title);
		assertEquals("Audio616388/playlist", pls.id);
	}

	@Test
	public void failedOrCancelledExpansionBuildsNothing() throws Exception {
		startProxy();
		// The proxy answers 404 for this URL, so the expansion fails.
		String[] one = { "http://media.sytatix.test/playlists/missing.m3u" };
		Playlist.PlaylistBuilder failed = new Playlist.PlaylistBuilder("x", null);
		// A new builder is pending before anything has run.
		assertTrue(failed.isPending());
		assertNull(failed.addTracks(one, one, one, new String[] { "REMOTE" }).build());
		// After a failure the builder is in none of the running, pending or cancelled states.
		assertFalse(failed.isRunning() || failed.isPending() || failed.isCancelled());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("x", null);
		// Cancelled before any tracks are added, the builder must not fetch at all.
		cancelled.cancel();
		String[] m3u = { "http://media.sytatix.test/playlists/audio.m3u" };
		assertNull(cancelled.addTracks(m3u, m3u, m3u, new String[] { "REMOTE" }).build());
		assertTrue(cancelled.isCancelled());
		// Only the failed URL was requested, which shows the cancelled builder never asked for
		// audio.m3u.
		assertEquals(Arrays.asList("http://media.sytatix.test/playlists/missing.m3u"), requested);

		// The placeholder the screens hand to the manager has no tracks.
		assertEquals(0, new Playlist.PlaylistBuilder(app).build().size());
	}

	@Test
	public void savedPlaylistLoadsBackWithModesOrderAndTimestamp() throws Exception {
		Playlist playlist = playlist("Audio616332/playlist_1", "a", "b", "c", "d");
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		playlist.source = Playlist.PlaylistSource.AUTOMATIC;
		playlist.playlistUrl = "http://media.sytatix.test/playlists/audio.m3u";
		playlist.timestamp = 1234567L;
		playlist.setCurrentIndex(2);
		// The shuffle follows setCurrentIndex(2), and the loaded playlist must keep both the
		// shuffled order and index 2.
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).save(app, "test.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "test.json");
		// A successful load leaves the loader in none of the failed, cancelled, running or pending
		// states.
		assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning() || loader.isPending());
		// The saved timestamp is readable on the loader before any playlist is created.
		assertEquals(1234567L, loader.timestamp);
		Playlist loaded = loader.createPlaylist(app);
		// Both comparison tests call prepareCompare before using matches or isSameOrder.
		Playlist.prepareCompare();
		assertTrue(loaded.matches(playlist));
		// isSameOrder passes only if the shuffled order itself was saved and read back.
		assertTrue(loaded.isSameOrder(playlist));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
		assertEquals(playlist.playlistUrl, loaded.playlistUrl);
		assertEquals(2, loaded.getCurrentIndex());

		// Saved again (as the screens do after a load), the expansion time stays.
		new Playlist.PlaylistLoader(loaded).save(app, "test.json");
		// A fresh loader reads the rewritten file, so the timestamp checked is the one saved the
		// second time.
		Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
		again.load(app, "test.json");
		assertEquals(1234567L, again.timestamp);
	}

	@Test
	public void missingCorruptOrCancelledFilesGiveNoPlaylist() throws Exception {
		try {
			// A missing file throws FileNotFoundException out of load, unlike a corrupt file,
			// which only marks the loader failed.
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
		FileOutputStream out = app.openFileOutput("bad.json", 0);
		// Valid JSON, but items is a number, so it is not a playlist.
		out.write("{\"items\": 3}".getBytes(StandardCharsets.UTF_8));
		out.close();
		Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
		corrupt.load(app, "bad.json");
		assertTrue(corrupt.hasFailed());
		assertNull(corrupt.createPlaylist(app));

		new Playlist.PlaylistLoader(playlist("p", "a")).save(app, "ok.json");
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// The state is set to CANCELLED before the load: load then leaves it cancelled and
		// createPlaylist gives null although the file is valid.
		cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
		cancelled.load(app, "ok.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.createPlaylist(app));
	}

	@Test
	public void advanceAndPreviousFollowRepeatMode() {
		Playlist playlist = playlist("p", "a", "b", "c");
		// From no current track (-1), a manual advance goes to 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With the default repeat mode, completing the last track returns false and the index
		// stays at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays on completion: it returns true and keeps index 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		// An ERROR under ONE_TRACK moves on instead of replaying, here from 2 around to 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.ERROR));
		assertEquals(0, playlist.getCurrentIndex());
		// Under ONE_TRACK, previous at 0 does not wrap and returns false.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.isCurrentIndex(0));
		assertFalse(playlist.isCurrentIndex(1));
	}

	@Test
	public void shuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h");
		// The current index is set before shuffling, so the shuffled order starts from track 5.
		playlist.setCurrentIndex(5);
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED))
			assertTrue(played.add(playlist.getCurrentIndex()));
		assertEquals(8, played.size());
		int last = playlist.getCurrentIndex();
		// Walking back through the shuffled order ends at the track that was current.
		while (playlist.previous())
			assertNotEquals(last, playlist.getCurrentIndex());
		assertEquals(5, playlist.getCurrentIndex());
	}

	@Test
	public void comparisonsTheScreensRestOn() {
		Playlist a = playlist("p", "a", "b", "c", "d", "e", "f");
		Playlist same = playlist("p", "a", "b", "c", "d", "e", "f");
		Playlist other = playlist("q", "a", "b", "c", "d", "e", "f");
		Playlist.prepareCompare();
		assertTrue(a.isSameAs(same) && a.matches(same) && a.isSameOrder(same));
		assertFalse(a.isSameAs(null) || a.matches(null) || a.isSameOrder(null));
		// Equal items but a different id make both isSameAs and matches false.
		assertFalse(a.isSameAs(other) || a.matches(other));
		// isSameAs here depends on the id alone: "p" with a single other item still counts as the
		// same.
		assertTrue(a.isSameAs(playlist("p", "x")));
		// In sequential order, matches compares positions: swapping a and b fails.
		assertFalse(a.matches(playlist("p", "b", "a", "c", "d", "e", "f")));

		a.playbackOrder = same.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		do
			a.shuffle();
		while (a.isSameOrder(same));
		assertTrue(a.matches(same));

		// indexOf compares more than the URI: with title "C" the item is found at 2, with title
		// "other" it is not.
		assertEquals(2, a.indexOf(new AudioItem("c", "C", "", "", "", "", AudioItem.Type.REMOTE)));
		assertEquals(-1, a.indexOf(new AudioItem("c", "other", "", "", "", "", AudioItem.Type.REMOTE)));
		assertEquals(2, a.indexOfUri("c"));
		assertEquals("c", a.getUri(2));
		// Index 6 equals the size, one past the end, so getItem returns null rather than throwing.
		assertNull(a.getItem(6));
		assertNull(a.getCurrentItem());
		// An out-of-range index leaves no current track, so getCurrentIndex reports -1.
		a.setCurrentIndex(9);
		assertEquals(-1, a.getCurrentIndex());
	}

	@Test
	public void audioItemKindsAndParcel() {
		AudioItem asset = new AudioItem("tone1.mp3", "T", "D", "", "", "", AudioItem.Type.ASSET);
		AudioItem remote = new AudioItem("http://h/a.mp3", "T", "D", "Al", "Ar", "2024", AudioItem.Type.REMOTE);
		AudioItem live = new AudioItem("http://h:8000/stream", "T", "D", "", "", "", AudioItem.Type.LIVE_STREAM);
		// Only REMOTE is cacheable; LIVE_STREAM counts as remote but is not cacheable, and ASSET
		// is neither.
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable() && !asset.type.isLiveStream());
		assertTrue(!remote.isAsset() && remote.isRemote() && remote.isCacheable() && !remote.type.isLiveStream());
		assertTrue(!live.isAsset() && live.isRemote() && !live.isCacheable() && live.type.isLiveStream());
		// isSame is false even for two nulls, and no item matches the empty item.
		assertFalse(AudioItem.isSame(null, null) || AudioItem.isSame(remote, null) || remote.matches(AudioItem.empty()));

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(remote, 0);
		// The position is rewound to 0 after writing; reading without that would start past the
		// written data.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(AudioItem.isSame(remote, copy));
		// Beyond what isSame compares, the description, album, artist and year must survive the
		// parcel.
		assertEquals(Arrays.asList("D", "Al", "Ar", "2024"), Arrays.asList(copy.description, copy.album, copy.artist, copy.year));
	}
}
