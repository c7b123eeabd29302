/*
 * Opens the URL with TIMEOUT for both connect and read, hands the body stream to
 * AssetInfoTask.readTags, and passes the first four strings to the TrackInfoListener in the order
 * title, album, artist, year.
 */
package com.sytatix.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the title, album, artist and year tags of a remote audio file from the ID3v2 tag at the
 * start of its bytes, executed with the file's URL. A file that cannot be had gives empty values.
 */
public class HttpInfoTask extends BackgroundTask<String, String[]> {
	private final TrackInfoListener listener;

	public HttpInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				return AssetInfoTask.readTags(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Four empty strings, so onPostExecute can index 0 to 3 after a failure just as after
			// a success.
			return new String[] { "", "", "", "" };
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
