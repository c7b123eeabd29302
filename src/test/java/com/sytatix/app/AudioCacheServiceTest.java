/*
 * Exercises AudioCacheService and AudioCacheMap against a local HttpServer on a free port with
 * four contexts: full audio, slow audio held by a latch, an HTML answer and a 404. deliverStarts
 * builds each service named by a started intent once and runs its startCommand. runUntil pumps
 * those starts and the main looper every 5 ms until a condition holds or 10 seconds pass. A
 * LocalBroadcastManager receiver records each cache broadcast as "EVENT file" in heard, which
 * tests wait on and compare. tearDown opens the latch, stops the server, destroys every built
 * service and clears the per-file maps, which outlive a test.
 */
package com.sytatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache's jobs, with this test playing Android's part: it hands the intents the
 * services start to services it builds, and answers binds. Tracks come from an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the cache's actions and broadcasts; the receiver strips it plus "broadcast." (10
	 * characters) to keep the event word.
	 */
	private static final String A = "com.sytatix.app.AudioCache.";
	/**
	 * Body of every answer: 20000 bytes, written as two 10000-byte halves so the slow context can
	 * stop between them; tests compare saved file lengths with this length.
	 */
	private static final byte[] MP3 = new byte[20000];

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Stays at one until a test or tearDown counts it down; a slow answer waits on it, at most 10
	 * seconds, before its second half, which keeps a download running while a test acts on it.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * One controller per service class name, so repeated starts reach the same instance and
	 * tearDown can destroy each.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Events in arrival order, such as "DOWNLOADED " plus the uri; tests clear it to wait for a
	 * later event of the same name.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Pre-incremented, so the first start gets id 1 and every start a fresh one.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio/", exchange -> answer(exchange, 200, "audio/mpeg", false));
		server.createContext("/slow/", exchange -> answer(exchange, 200, "audio/mpeg", true));
		server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", false));
		server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/html", false));
		// A cached pool lets a slow answer block on the gate without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(A + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Download events carry the track's uri in FROM_URI, load and save events the index
			// file in FILENAME; an event with neither is recorded as "null", which openCache's
			// "ERROR null" check relies on.
			String file = intent.getStringExtra("com.sytatix.app.extra.FROM_URI");
			if (file == null) {
				file = intent.getStringExtra("com.sytatix.app.extra.FILENAME");
			}
			heard.add(intent.getAction().substring(A.length() + 10) + " " + file);
		}
	};

	@After
	public void tearDown() {
		// Opening the gate first frees any slow answer still waiting before the server stops.
		gate.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives a test: its receivers go with the test.
		for (ServiceController<?> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// putCache with null drops the map kept for each file name these tests use, so the next
		// test starts from disk.
		for (String name : new String[] {"audio_cache.dat", "old_cache.dat", "other.dat"}) {
			AudioCacheService.putCache(name, null);
		}
	}

	private void answer(HttpExchange exchange, int code, String type, boolean slow) throws java.io.IOException {
		boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(accepted ? code : 406, MP3.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(MP3, 0, 10000);
			out.flush();
			if (slow) {
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(MP3, 10000, 10000);
		}
	}

	/** Android's part: builds each started service once and hands it its intents. */
	private void deliverStarts() {
		Intent intent;
		// Keeps polling, so starts queued by an earlier startCommand in this same loop are
		// delivered too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<?> controller = services.get(name);
			if (controller == null) {
				try {
					// Turns the component's class name into a Service subclass; a name not on the
					// classpath fails the test.
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			// startCommand runs onStartCommand with this intent, flags 0 and the next id.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void runUntil(Callable<Boolean> done) throws Exception {
		// Each pass fails the test after 10 seconds, printing heard, then delivers starts, runs
		// main-looper tasks such as broadcasts and sleeps 5 ms so the HTTP and worker threads move
		// on.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
			deliverStarts();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private void runUntilHeard(String event) throws Exception {
		runUntil(() -> heard.contains(event));
	}

	/** A client binds the service, as a screen does, and gets it from the binder. */
	private AudioCacheService bindCache() {
		// Registered under the service's name before binding, so later starts of the service go to
		// this same instance rather than a new one.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		IBinder binder = controller.get().onBind(new Intent());
		ComponentName name = new ComponentName(app, AudioCacheService.class);
		// Registering onBind's binder for the component makes bindService hand it to the
		// connection, which unwraps serviceRef to reach the same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				bound[0] = (AudioCacheService) ((AudioServiceBinder<?>) service).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(app).getNextStartedService(); // Robolectric lists a bind as a start; Android does not start it
		// Idling the main looper delivers onServiceConnected, filling bound[0] before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return bound[0];
	}

	private AudioCacheService openCache(String fileName) throws Exception {
		AudioCacheService cache = bindCache();
		cache.openCache(fileName);
		// Waits for this file's LOADED, or an ERROR with neither uri nor file name, then clears
		// heard so tests see only their own events.
		runUntil(() -> heard.contains("LOADED " + fileName) || heard.contains("ERROR null"));
		heard.clear();
		return cache;
	}

	@Test
	public void downloadLandsInTheCacheAndTheIndexComesBackAfterARestart() throws Exception {
		AudioCacheService cache = openCache("audio_cache.dat");
		String uri = base + "/audio/one.mp3";
		Intent play = new Intent("com.sytatix.test.PLAY");
		// The PendingIntent's broadcast, action com.sytatix.test.PLAY, is the first broadcast the
		// app sends once the download ends, as checked after the save.
		assertTrue(cache.startDownload(uri, false, true, PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		runUntilHeard("SAVED audio_cache.dat");
		assertEquals(play.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction()); // autoplay
		// The full sequence is fixed: DOWNLOADING, DOWNLOADED, then the index saved.
		assertEquals("[DOWNLOADING " + uri + ", DOWNLOADED " + uri + ", SAVED audio_cache.dat]", heard.toString());
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertEquals(MP3.length, file.length());
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
		// Once done, the foreground notification of the download has been stopped.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// asked again, the file is there: nothing is downloaded and the notification goes again
		heard.clear();
		assertTrue(cache.startDownload(uri, false, false, null));
		assertTrue("the notification is removed", shadowOf(cache).isForegroundStopped());
		runUntilHeard("SAVED audio_cache.dat");

		// With the service destroyed and its map dropped only the index on disk remains, so the
		// reopened cache must rebuild the entry with the same path.
		services.get(AudioCacheService.class.getName()).destroy();
		AudioCacheService.putCache("audio_cache.dat", null); // a new process knows no map
		cache = openCache("audio_cache.dat");
		assertTrue(cache.isCached(uri));
		assertEquals(file.getPath(), cache.getFilePath(uri));
	}

	@Test
	public void cancelDownloadEndsInCancelledAndKeepsNoFile() throws Exception {
		AudioCacheService cache = openCache("audio_cache.dat");
		String uri = base + "/slow/two.mp3";
		// The slow answer stops after 10000 bytes, so the download is still running when
		// cancelled; any start the cancel made is delivered before the gate opens and the download
		// thread can read on.
		cache.startDownload(uri, false, false, null);
		runUntilHeard("DOWNLOADING " + uri);
		cache.cancelDownload(uri);
		deliverStarts();
		gate.countDown();
		runUntil(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		// An empty directory shows the partial file was removed too.
		assertEquals(0, new File(cache.getCacheDirectory()).list().length);
	}

	@Test
	public void aDownloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
		AudioCacheService cache = openCache("old_cache.dat");
		String uri = base + "/slow/five.mp3";
		// old_cache.dat is open while the slow download starts; switching to audio_cache.dat saves
		// old_cache.dat first.
		cache.downloadFile(uri);
		runUntilHeard("DOWNLOADING " + uri);
		cache.openCache("audio_cache.dat");
		runUntilHeard("SAVED old_cache.dat");
		// When the gate opens the finished download must land in old_cache.dat on disk, not in the
		// map now open, so hasItem is false and the reloaded old map holds the full 20000-byte
		// file.
		gate.countDown();
		runUntilHeard("DOWNLOADED " + uri);
		assertFalse(cache.hasItem(uri));
		AudioCacheMap old = AudioCacheMap.load(app, "old_cache.dat");
		assertTrue(old.isCached(uri));
		assertEquals(MP3.length, new File(old.getFilePath(uri)).length());
	}

	@Test
	public void aDownloadFailingAfterTheFileChangedIsNoLongerPending() throws Exception {
		AudioCacheService cache = openCache("old_cache.dat");
		String uri = base + "/missing.mp3";
		cache.downloadFile(uri);
		// The 404 download starts against old_cache.dat and the file changes before it fails;
		// isDownloading turning false shows the failure still ended it.
		cache.openCache("audio_cache.dat");
		runUntil(() -> !cache.isDownloading(uri));
		assertTrue("the notification is removed", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileTheIndexIsSavedIsSavedAfterIt() throws Exception {
		AudioCacheService cache = openCache("audio_cache.dat");
		String uri = "http://media.sytatix.test/audio/queued.mp3";
		Intent save = new Intent(A + "action.SAVE_CACHE").setClass(app, AudioCacheService.class);
		// SAVE_CACHE starts, the 5 ms sleep lets its save begin, and QUEUED is set during it; a
		// second SAVED is then awaited after an ONLY_IF_CHANGED request, and the file on disk must
		// hold QUEUED.
		app.startService(save);
		deliverStarts();
		Thread.sleep(5);
		cache.setItemStatus(uri, CacheItem.Status.QUEUED);
		runUntilHeard("SAVED audio_cache.dat");
		heard.clear();
		app.startService(save.putExtra("com.sytatix.app.extra.ONLY_IF_CHANGED", true));
		runUntilHeard("SAVED audio_cache.dat");
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "audio_cache.dat").getItem(uri).status);
	}

	@Test
	public void deleteItemRemovesTheFile() throws Exception {
		AudioCacheService cache = openCache("audio_cache.dat");
		String uri = base + "/audio/three.mp3";
		cache.downloadFile(uri);
		runUntilHeard("DOWNLOADED " + uri);
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		// deleteItem returns true at once; the DELETED broadcast comes later, and only then is the
		// file checked.
		assertTrue(cache.deleteItem(uri));
		runUntilHeard("DELETED " + uri);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void mergeAndDeleteJoinsTheOtherFileAndDeletesIt() throws Exception {
		// As in the eviction test the first argument bounds the item count; no deletion listener
		// is given.
		AudioCacheMap old = new AudioCacheMap(10, null);
		// Only the saved entry's file name is checked after the merge, so the /x path never has to
		// exist.
		old.setItemFlag("http://media.sytatix.test/audio/old.mp3", true);
		old.setFilePath("http://media.sytatix.test/audio/old.mp3", "/x/old.mp3");
		old.save(app, "old_cache.dat");
		AudioCacheService cache = openCache("audio_cache.dat");
		// The other file is loaded (LOADED old_cache.dat), its entries joined into the open map,
		// then the file deleted; the merged item keeps the name old.mp3.
		cache.mergeAndDelete("old_cache.dat");
		runUntilHeard("LOADED old_cache.dat");
		runUntil(() -> !app.getFileStreamPath("old_cache.dat").exists());
		assertTrue(cache.isCached("http://media.sytatix.test/audio/old.mp3"));
		assertEquals("old.mp3", cache.getFileName("http://media.sytatix.test/audio/old.mp3"));
	}

	@Test
	public void theServiceIntentsDownloadDeleteSaveAndLoad() throws Exception {
		openCache("audio_cache.dat");
		String uri = base + "/audio/four.mp3";
		// A DOWNLOAD intent with only FROM_URI runs the whole download and ends in a save of the
		// open index, checked by loading the file from disk.
		app.startService(new Intent(A + "action.DOWNLOAD").setClass(app, AudioCacheService.class)
			.putExtra("com.sytatix.app.extra.FROM_URI", uri));
		runUntilHeard("SAVED audio_cache.dat");
		AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
		assertTrue(saved.isCached(uri));
		File file = new File(saved.getFilePath(uri));
		assertTrue(file.exists());

		app.startService(new Intent(A + "action.DELETE").setClass(app, AudioCacheService.class)
			.putExtra("com.sytatix.app.extra.FROM_URI", uri));
		runUntilHeard("DELETED " + uri);
		assertFalse(file.exists());
		heard.clear();
		// With FILENAME, SAVE_CACHE writes the current map to other.dat, where the deleted uri is
		// no longer cached.
		app.startService(new Intent(A + "action.SAVE_CACHE").setClass(app, AudioCacheService.class)
			.putExtra("com.sytatix.app.extra.FILENAME", "other.dat"));
		runUntilHeard("SAVED other.dat");
		assertFalse(AudioCacheMap.load(app, "other.dat").isCached(uri));

		// With no file name LOAD_CACHE loads audio_cache.dat, and the loaded map still has an item
		// for the deleted uri.
		app.startService(new Intent(A + "action.LOAD_CACHE").setClass(app, AudioCacheService.class));
		runUntilHeard("LOADED audio_cache.dat");
		assertTrue(AudioCacheService.getCache("audio_cache.dat").hasItem(uri));
	}

	@Test
	public void notFoundAndHtmlAnswersEndInError() throws Exception {
		AudioCacheService cache = openCache("audio_cache.dat");
		// Both a 404 and a 200 with an HTML type must end in ERROR with no file kept.
		for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
			cache.downloadFile(uri);
			runUntil(() -> cache.getItem(uri).status == CacheItem.Status.ERROR);
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getFilePath(uri)).exists());
		}
	}

	@Test
	public void aFullMapDropsTheLeastRecentlyUsedItemWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map limited to two items whose listener records each deletion as "uri success".
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
		File dir = new File(map.getCacheDirectory());
		// The directory is made first so createNewFile can create each item's file in it.
		dir.mkdirs();
		for (String uri : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
			map.setFilePath(uri, map.createFilePath(uri));
			assertTrue(new File(map.getFilePath(uri)).createNewFile());
		}
		// Reading a makes it the most recently used, so adding c, a third item, evicts b and
		// deletes its file; runUntil waits for the listener, after which only a's file is left.
		map.getItem("http://h/a.mp3");
		map.setItemStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
		runUntil(() -> !deleted.isEmpty());
		assertEquals("[http://h/b.mp3 true]", deleted.toString());
		assertFalse(map.hasItem("http://h/b.mp3"));
		assertEquals(1, dir.list().length);
	}
}
