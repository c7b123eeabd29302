/*
 * Builds the status page URL from the stream's protocol, host and port with the path /7.html, and
 * reads at most MAX_PAGE bytes of it. The text between the body tags is then split into seven
 * fields, and the six figures plus the title become a TrackMetadata2. doInBackground leaves the
 * uri and the error code in fields, and onPostExecute reads them on the main thread to tell the
 * listener.
 */
package com.sytatix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast v1 status page (/7.html) of a live stream's host and port, executed with the
 * stream's uri. The page's body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title (which may hold commas).
 * On failure the listener gets onError(uri, code) and then onMetadataLoaded(TrackMetadata2.empty()).
 */
public class NetworkInfoTask extends BackgroundTask<String, TrackMetadata2> {
	/** The answer is not a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The request failed on the way (no connection, timeout, bad uri). */
	public static final int ERROR_NETWORK = -2;
	/** The server answered with an error status. */
	public static final int ERROR_HTTP_STATUS = -3;

	/** A status page is a few hundred bytes; a longer answer (a stream, say) is not one. */
	private static final int MAX_PAGE = 8192;

	public interface TrackLoadListener {
		void onMetadataLoaded(TrackMetadata2 metadata);

		void onError(String uri, int code);
	}

	private final TrackLoadListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute. AsyncTask makes the background writes
	 * visible on the main thread.
	 */
	private String uri;
	private int error;

	public NetworkInfoTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata2 doInBackground(String... params) {
		uri = params[0];
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// Shoutcast v1 gives the status page to browsers only; other agents get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				// Any 4xx or 5xx answer stops here without its body being read. If getResponseCode
				// itself throws, the failure is reported as ERROR_NETWORK.
				if (connection.getResponseCode() >= 400) {
					error = ERROR_HTTP_STATUS;
					return null;
				}
				TrackMetadata2 metadata = parse(read(connection.getInputStream()));
				if (metadata == null)
					error = ERROR_NOT_STATUS_PAGE;
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_NETWORK;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata2 metadata) {
		if (metadata == null) {
			listener.onError(uri, error);
			metadata = TrackMetadata2.empty();
		}
		listener.onMetadataLoaded(metadata);
	}

	/** The page's text, or null when it runs past MAX_PAGE. */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Stops as soon as more than MAX_PAGE bytes have arrived, so a server that answers with
		// the audio stream itself is not read without end.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
			if (out.size() > MAX_PAGE)
				return null;
		}
		return out.toString("UTF-8");
	}

	private static TrackMetadata2 parse(String page) {
		if (page == null)
			return null;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// The search for the closing tag starts at the opening one, so a stray earlier closing tag
		// is not taken. Lowercasing lets BODY in any case match, while the fields are still cut
		// from the original text.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return null;
		// The limit of 7 keeps commas inside the title. Example: "12,1,40,100,9,128,Artist, Song"
		// gives the figures 12, 1, 40, 100, 9, 128 and the title "Artist, Song".
		String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			// If any of the first six fields is not an integer, the page is treated as not being a
			// status page.
			int[] figures = new int[6];
			for (int i = 0; i < 6; i++)
				figures[i] = Integer.parseInt(fields[i].trim());
			return new TrackMetadata2(figures[0], figures[1], figures[2], figures[3], figures[4],
					figures[5], fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
