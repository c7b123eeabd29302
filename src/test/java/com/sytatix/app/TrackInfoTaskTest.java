/*
 * Tests NetworkInfoTask, AssetInfoTask and HttpInfoTask end to end. setUp writes two MP3 files
 * into a temporary audio folder and starts MediaHostStandIn over it, with stream port 8000 and
 * five listener slots. It then routes the JVM's HTTP traffic through it via the proxy properties,
 * so requests to the .test hosts reach it. Each task goes through run(), which waits for the
 * background result and then idles the main looper so the listener callbacks fire; every callback
 * appends to calls. startLocal adds a plain loopback HttpServer for answers MediaHostStandIn does
 * not give.
 */
package com.sytatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;
import com.sytatix.stubs.MediaHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks against the stand-in media server (reached as an HTTP proxy, as the app
 * would be pointed at it) and a small local server for what the stand-in does not serve.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Port 8000 equals the stream port handed to MediaHostStandIn, so requests for this host go to
	 * its stream branch, with /7.html as the status page.
	 */
	private static final String STREAM = "http://stream.sytatix.test:8000/stream";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MediaHostStandIn standIn;
	private HttpServer local;
	/**
	 * Callbacks in arrival order: strings for errors and tag fields, TrackMetadata2 objects for
	 * loaded metadata; tests clear it between their cases.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		File audio = temp.newFolder("audio");
		Files.write(new File(audio, "a-song.mp3").toPath(),
				mp3(3, "TIT2", "Song, Part 2", "TALB", "Album", "TPE1", "Artist", "TYER", "1999"));
		Files.write(new File(audio, "b-plain.mp3").toPath(), mp3(0));
		// Port 0 lets the system choose a free port, which getPort reads back for the proxy
		// property.
		standIn = new MediaHostStandIn(temp.getRoot(), 0, 8000, 5);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
	}

	@After
	public void tearDown() {
		// The proxy properties are JVM-wide, so they are cleared before the next test's setUp sets
		// them again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		standIn.stop();
		if (local != null)
			local.stop(0);
	}

	@Test
	public void streamStatusGivesListenersBitrateAndTitle() throws Exception {
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		try {
			// Reading some bytes first ensures this listener has been counted, since the listener
			// count rises only inside the stream handler. That is why every listener figure below
			// is 1, and the maximum is the 5 given in setUp.
			InputStream in = listener.getInputStream();
			assertTrue(in.read(new byte[64]) > 0);
			run(new NetworkInfoTask(streamListener()), STREAM);
		} finally {
			listener.disconnect();
		}
		assertEquals(1, calls.size());
		TrackMetadata2 metadata = (TrackMetadata2) calls.get(0);
		assertEquals(1, metadata.online);
		assertEquals(1, metadata.currentListeners);
		assertEquals(1, metadata.peakListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(5, metadata.maxListeners);
		// a-song.mp3 is first in sorted order, so it is the streamed file. Its first frame header
		// reads MPEG-1 layer III with bitrate index 9, which the layer III row maps to 128. Its
		// title contains a comma, yet it must come back whole from the comma-separated status
		// line.
		assertEquals(128, metadata.bitrate);
		assertEquals("Song, Part 2", metadata.getDescription());
	}

	@Test
	public void streamFailuresReportTheirCodeThenCloseWithEmptyMetadata() throws Exception {
		// The media host has no status page: it answers 404.
		run(new NetworkInfoTask(streamListener()), "http://media.sytatix.test/radio");
		assertEquals("http://media.sytatix.test/radio -3", calls.get(0));
		// After each error the listener also receives TrackMetadata2.empty(), and assertSame
		// checks it is that same instance.
		assertSame(TrackMetadata2.empty(), calls.get(1));

		calls.clear();
		// startLocal(null) answers 200 with the same HTML page on every path. Loopback addresses
		// are in the default http.nonProxyHosts, so this URL bypasses the proxy.
		String page = "http://127.0.0.1:" + startLocal(null) + "/live";
		run(new NetworkInfoTask(streamListener()), page);
		assertEquals(page + " -1", calls.get(0));
		assertSame(TrackMetadata2.empty(), calls.get(1));

		calls.clear();
		// Binding and then closing a socket yields a freed loopback port, normally with nothing
		// listening, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
		socket.close();
		run(new NetworkInfoTask(streamListener()), closed);
		assertEquals(closed + " " + NetworkInfoTask.ERROR_NETWORK, calls.get(0));
		assertSame(TrackMetadata2.empty(), calls.get(1));
	}

	@Test
	public void assetTaskReadsTagsAndClosesTheDescriptor() throws Exception {
		File file = temp.newFile("v24.mp3");
		// TDRC holds a full date in ID3v2.4; the task is expected to report only its year, 2024.
		Files.write(file.toPath(), mp3(4, "TIT2", "Title", "TALB", "Album", "TPE1", "Artist", "TDRC", "2024-05-01"));
		AssetFileDescriptor descriptor = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		run(new AssetInfoTask(tagListener()), descriptor);
		assertArrayEquals(new Object[] { "Title", "Album", "Artist", "2024" }, calls.toArray());
		// The descriptor covers the whole file; once the task has run, its file descriptor must be
		// invalid, showing the task closed it.
		assertFalse(descriptor.getFileDescriptor().valid());
	}

	@Test
	public void httpTaskReadsTagsOfServedFilesAndEmptyWithoutTags() throws Exception {
		run(new HttpInfoTask(tagListener()), "http://media.sytatix.test/audio/a-song.mp3");
		assertArrayEquals(new Object[] { "Song, Part 2", "Album", "Artist", "1999" }, calls.toArray());

		calls.clear();
		run(new HttpInfoTask(tagListener()), "http://media.sytatix.test/audio/b-plain.mp3");
		// b-plain.mp3 has no ID3 tag, and missing.mp3 gets a 404 from MediaHostStandIn; both must
		// give four empty strings rather than an error.
		assertArrayEquals(new Object[] { "", "", "", "" }, calls.toArray());

		calls.clear();
		run(new HttpInfoTask(tagListener()), "http://media.sytatix.test/audio/missing.mp3");
		assertArrayEquals(new Object[] { "", "", "", "" }, calls.toArray());
	}

	@Test
	public void cancelledTaskCallsNothing() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// With latches, the local handler counts down asked when the request arrives, then blocks
		// until answer is released after the cancel.
		int port = startLocal(new CountDownLatch[] { asked, answer });
		HttpInfoTask task = new HttpInfoTask(tagListener());
		task.execute("http://127.0.0.1:" + port + "/slow.mp3");
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The task is cancelled while its request is still held. When the response is released
		// afterwards, no callback may fire from it.
		task.cancel(true);
		answer.countDown();
		// The tasks run one after another: once this one has run, the cancelled one has finished.
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		// Once the serial executor has drained, idling the main looper runs any result the
		// cancelled task posted, so a count of zero is meaningful.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls.size());
	}

	/** Executes the task, waits for its background work and delivers its result on the main looper. */
	@SafeVarargs
	private static <P> void run(BackgroundTask<P, ?> task, P... params) throws Exception {
		// get waits at most 20 seconds for the background work. The result callback is posted to
		// the main looper, which Robolectric runs only when idled.
		task.execute(params).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NetworkInfoTask.TrackLoadListener streamListener() {
		return new NetworkInfoTask.TrackLoadListener() {
			@Override
			public void onMetadataLoaded(TrackMetadata2 metadata) {
				calls.add(metadata);
			}

			@Override
			public void onError(String uri, int code) {
				calls.add(uri + " " + code);
			}
		};
	}

	private TrackInfoListener tagListener() {
		// Each tag result adds four entries in title, album, artist, year order, which the array
		// assertions compare by position.
		return (title, album, artist, year) -> {
			calls.add(title);
			calls.add(album);
			calls.add(artist);
			calls.add(year);
		};
	}

	/**
	 * A local server: /7.html is a plain HTML page; with latches, every request is held until the
	 * second one opens, after the first has told that the request arrived.
	 */
	private int startLocal(CountDownLatch[] hold) throws Exception {
		local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		local.createContext("/", exchange -> {
			byte[] body = "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			if (hold != null) {
				hold[0].countDown();
				try {
					hold[1].await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the handler still answers, with the tagged
					// body.
					Thread.currentThread().interrupt();
				}
				// A held request is answered with a tagged MP3 rather than HTML, so a task that
				// was not cancelled would report the title Late.
				body = mp3(3, "TIT2", "Late");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		local.start();
		return local.getAddress().getPort();
	}

	/**
	 * An MP3-like file: an ID3v2 tag of the given version with the given text frames (none for
	 * version 0), then three MPEG-1 layer III frames of 128 kbit/s at 44.1 kHz (silent).
	 */
	private static byte[] mp3(int version, String... frames) {
		ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			frameBytes.write(frames[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			// The frame size counts the text plus its one-byte encoding marker, so "Album" gives
			// 6.
			frameBytes.write(size(text.length + 1), 0, 4);    // < 128: the same in v2.3 and v2.4
			frameBytes.write(new byte[] { 0, 0, 0 }, 0, 3);   // flags, then encoding ISO-8859-1
			frameBytes.write(text, 0, text.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (version > 0) {
			// A 10-byte header: ID3, major version, revision 0 and no flags, then the synchsafe
			// size of the frames, which excludes the header itself.
			out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 }, 0, 6);
			out.write(size(frameBytes.size()), 0, 4);
			out.write(frameBytes.toByteArray(), 0, frameBytes.size());
		}
		for (int i = 0; i < 3; i++) {
			// 417 bytes is one unpadded frame, since 144 * 128000 / 44100 is 417.96. The three
			// header bytes give sync, MPEG-1, layer III without CRC, bitrate index 9 and
			// sample-rate index 0, and every other byte is zero.
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x90;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** A 28-bit synchsafe size. */
	private static byte[] size(int n) {
		// Seven bits per byte with the high bit clear, so 300 gives 0, 0, 2, 44.
		return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
	}
}
