/*
 * Requests run one at a time on IntentService's worker thread. Each one is checked against the
 * cancels table, fetched over HttpURLConnection into a .part file, renamed into place, and
 * announced through LocalBroadcastManager. The cancels map is the state shared between the main
 * thread, which records CANCELs, and the worker, which reads and clears them.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one request at a time, for AudioCacheService.
 * It sends the ACCEPT_HEADER and refuses an answer of one of the UNACCEPTABLE_MIME_TYPES. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras
 * back, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.sytatix.app.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.sytatix.app.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.sytatix.app.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.sytatix.app.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.sytatix.app.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.sytatix.app.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sytatix.app.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.sytatix.app.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.sytatix.app.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.sytatix.app.extra.ERROR_MESSAGE";

	/**
	 * Uri -> TIMESTAMP of its latest CANCEL. A request stamped at or before it is cancelled.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is noted here, because queued intents wait until the running download ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) {
				// A later CANCEL for the same uri replaces the earlier time. A CANCEL without a
				// TIMESTAMP stores Long.MAX_VALUE, which catches every request for that uri until
				// the entry is cleared.
				this.cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
		}
		// Passing the CANCEL on to super queues it as well, so onHandleIntent reaches it only
		// after the requests queued ahead of it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = this.cancels.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request without a TIMESTAMP counts as stamped 0, so any recorded cancel catches it.
		// Example: a cancel at 1000 catches requests stamped 900 or 1000, but not one stamped
		// 1100, which was queued after the cancel.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void broadcast(String result, Intent request) {
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries every extra of the request, so a receiver can tell which request
		// it answers. The action is BROADCAST followed by the result, for example ending in
		// DOWNLOADED.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(request.getAction())) {
			// Every request queued before this CANCEL has been handled by now.
			if (fromUri != null) {
				// The two-argument remove drops the entry only while it still holds this CANCEL's
				// time. A newer CANCEL for the same uri, recorded in the meantime, stays in force.
				this.cancels.remove(fromUri, request.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
			return;
		}
		if (this.isCancelled(request)) {
			this.broadcast("CANCELLED", request);
			return;
		}
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// The bytes are written to the .part file and renamed at the end, so toPath does not
		// appear until the whole body has been written.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Keeps only the bare media type, lowercased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing header gives the empty string.
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code + ": " + fromUri;
			} else if (unacceptable != null && unacceptable.contains(type)) {
				error = "Unacceptable type " + type + ": " + fromUri;
			} else {
				this.broadcast("DOWNLOADING", request);
				// getContentLength gives -1 when the length is unknown. Clamping it to 0 makes
				// PROGRESS report a total of 0 in that case.
				long total = Math.max(connection.getContentLength(), 0);
				long done = 0;
				long lastReport = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// Cancellation is checked after each chunk is written, so a cancel stops the
					// download within one read. Because lastReport starts at 0, the first chunk
					// always reports progress.
					while (!cancelled && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						cancelled = this.isCancelled(request);
						// Progress at most twice a second.
						if (System.currentTimeMillis() - lastReport >= 500) {
							lastReport = System.currentTimeMillis();
							// Works on a copy, so the progress extras never reach the request
							// itself or its later broadcasts.
							Intent progress = new Intent(request);
							progress.putExtra(EXTRA_PROGRESS_BYTES, done);
							progress.putExtra(EXTRA_TOTAL_BYTES, total);
							this.broadcast("PROGRESS", progress);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (!cancelled && !part.renameTo(new File(toPath))) {
					error = "Unable to write " + toPath;
				}
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Removes whatever is left of the .part file after a cancel, an error or a failed rename.
		// After a good rename there is nothing here to delete.
		part.delete();
		if (cancelled) {
			this.broadcast("CANCELLED", request);
		} else if (error != null) {
			// The message is added to the request's extras, so ERROR receivers also get the
			// request's original extras.
			request.putExtra(EXTRA_ERROR_MESSAGE, error);
			this.broadcast("ERROR", request);
		} else {
			this.broadcast("DOWNLOADED", request);
		}
	}
}
