/*
 * STAND-IN, not part of the app: a small HTTP server that stands in for the app's remote media
 * hosts, which cannot be reached here (media.sytatix.test with its audio files and playlists, and
 * the Shoutcast v1 live stream stream.sytatix.test:8000 with its status page /7.html).
 *
 *   java stubs/server/MediaHostStandIn.java <folder> <port> [<stream port> [<max listeners>]]
 *
 * e.g. `java stubs/server/MediaHostStandIn.java src/main/assets 8090`, then start the app's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090. It answers requests sent to it as an HTTP proxy
 * (absolute URIs) and directly, on 127.0.0.1 only, by the port the request was meant for and by path:
 * - on the stream port (default 8000): /7.html is the stream's status page, any other path the
 *   stream: the folder's first audio file, sent in a loop at its bitrate;
 * - /playlists/audio.m3u and /playlists/audio.pls: the folder's audio files as URLs on the asked host;
 * - any other path: the folder's file of that path, or 404.
 * The status page's figures come from its own state: listeners connected now, their peak, distinct
 * client addresses, the configured maximum (default 32), the streamed file's bitrate (from its first
 * MPEG frame header) and its title tag (ID3v2 TIT2).
 */
package com.sytatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaHostStandIn {
	/** kbit/s by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I, layers II and III. */
	private static final int[][] BITRATES = {
		{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
		{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
		{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
		{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	private final File folder;
	private final int streamPort;
	private final int maxListeners;
	private final List<String> audioFiles = new ArrayList<>();
	private final byte[] streamData;
	private final int bitrate;
	private final String streamTitle;
	private final HttpServer server;
	private int listeners;
	private int peakListeners;
	private final Set<String> clients = new HashSet<>();

	public static void main(String[] args) throws IOException {
		MediaHostStandIn standIn = new MediaHostStandIn(new File(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 8000, args.length > 3 ? Integer.parseInt(args[3]) : 32);
		System.out.println("Media host stand-in on 127.0.0.1:" + standIn.getPort() + ", stream port "
				+ standIn.streamPort + ", " + standIn.audioFiles.size() + " audio files");
	}

	public MediaHostStandIn(File folder, int port, int streamPort, int maxListeners) throws IOException {
		this.folder = folder.getCanonicalFile();
		this.streamPort = streamPort;
		this.maxListeners = maxListeners;
		collect(this.folder, "");
		Collections.sort(audioFiles);
		streamData = audioFiles.isEmpty() ? null : Files.readAllBytes(new File(this.folder, audioFiles.get(0)).toPath());
		bitrate = streamData == null ? 0 : bitrate(streamData);
		streamTitle = streamData == null ? "" : title(streamData, audioFiles.get(0));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "media-host-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void collect(File dir, String prefix) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collect(file, prefix + file.getName() + "/");
			else if (file.getName().toLowerCase().matches(".*\\.(mp3|m4a|aac|ogg|wav)"))
				audioFiles.add(prefix + file.getName());
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			// A proxied request names its host in the URI, a direct one in its Host header.
			String host = uri.getRawAuthority() != null ? uri.getRawAuthority() : exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + getPort();
			int colon = host.lastIndexOf(':');
			int port = colon > host.lastIndexOf(']') ? Integer.parseInt(host.substring(colon + 1)) : 80;
			String path = uri.getPath() == null ? "/" : uri.getPath();
			if (port == streamPort && streamData != null) {
				if (path.equals("/7.html"))
					status(exchange);
				else
					stream(exchange);
			} else if (path.equals("/playlists/audio.m3u") || path.equals("/playlists/audio.pls"))
				playlist(exchange, host, path.endsWith(".pls"));
			else
				file(exchange, path);
		} finally {
			exchange.close();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String figures;
		synchronized (this) {
			// The second figure, the stream status, is always 1 here, whereas a Shoutcast v1
			// server reports 0 there while no source feeds the stream.
			figures = listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + "," + bitrate;
		}
		send(exchange, 200, "text/html; charset=utf-8", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
				+ "</head><body>" + figures + "," + streamTitle + "</body></html>");
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (listeners >= maxListeners) {
				send(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", streamTitle);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// The answer is a plain HTTP 200, and any Icy-MetaData request header is ignored, so
			// no title metadata is ever mixed into the audio. A Shoutcast v1 server answers ICY
			// 200 OK and, when asked, inserts metadata every icy-metaint bytes.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int tenth = Math.max(bitrate, 8) * 1000 / 8 / 10;    // bytes of a tenth of a second
			for (int offset = 0; ; Thread.sleep(100)) {
				int count = Math.min(tenth, streamData.length - offset);
				out.write(streamData, offset, count);
				out.flush();
				offset = (offset + count) % streamData.length;
			}
		} catch (IOException | InterruptedException e) {
			// the listener has gone
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private void playlist(HttpExchange exchange, String host, boolean pls) throws IOException {
		StringBuilder text = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
		for (int i = 0; i < audioFiles.size(); i++) {
			String name = audioFiles.get(i);
			String url;
			try {
				url = new URI("http", host, "/" + name, null, null).toASCIIString();
			} catch (URISyntaxException e) {
				continue;
			}
			String title = title(Files.readAllBytes(new File(folder, name).toPath()), name);
			if (pls)
				text.append("File").append(i + 1).append('=').append(url).append("\nTitle").append(i + 1).append('=')
						.append(title).append("\nLength").append(i + 1).append("=-1\n");
			else
				text.append("#EXTINF:-1,").append(title).append('\n').append(url).append('\n');
		}
		if (pls)
			text.append("NumberOfEntries=").append(audioFiles.size()).append("\nVersion=2\n");
		send(exchange, 200, pls ? "audio/x-scpls" : "audio/x-mpegurl", text.toString());
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(folder, path).getCanonicalFile();
		if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
			send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		exchange.getResponseBody().write(data);
	}

	/** Bytes of the ID3v2 tag that starts the data, header included; 0 without one. */
	private static int tagLength(byte[] data) {
		if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3')
			return 0;
		return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
	}

	/** The bitrate of the first MPEG audio frame header after the tag, in kbit/s; 0 if none. */
	private static int bitrate(byte[] data) {
		for (int i = tagLength(data); i + 2 < data.length; i++) {
			if ((data[i] & 0xff) != 0xff || (data[i + 1] & 0xe0) != 0xe0)
				continue;
			int version = data[i + 1] >> 3 & 3;    // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
			int layer = 4 - (data[i + 1] >> 1 & 3);    // 1, 2, 3 (4: reserved)
			int index = (data[i + 2] & 0xff) >> 4;
			if (version == 1 || layer == 4 || index == 15)
				continue;
			return BITRATES[version == 3 ? layer - 1 : layer == 1 ? 3 : 4][index];
		}
		return 0;
	}

	/** The title tag (TIT2) of an ID3v2.3 or v2.4 tag; else the file's name without extension. */
	private static String title(byte[] data, String name) {
		int end = tagLength(data);
		for (int i = 10; i + 10 <= end && data[i] != 0; ) {
			int size = data[3] == 4
					? (data[i + 4] & 0x7f) << 21 | (data[i + 5] & 0x7f) << 14 | (data[i + 6] & 0x7f) << 7 | data[i + 7] & 0x7f
					: (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16 | (data[i + 6] & 0xff) << 8 | data[i + 7] & 0xff;
			if (size > 0 && i + 10 + size <= end && new String(data, i, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
				String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
				int encoding = data[i + 10] & 3;
				return new String(data, i + 11, size - 1, Charset.forName(charsets[encoding])).replace("\0", "").trim();
			}
			i += 10 + size;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		return base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : base;
	}
}
