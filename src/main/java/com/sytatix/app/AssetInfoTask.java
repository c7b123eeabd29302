/*
 * Reads four ID3v2 text fields of a bundled track and hands them to a TrackInfoListener.
 * doInBackground opens the descriptor's stream and calls readTags, and onPostExecute passes the
 * four strings on as title, album, artist and year.
 */
package com.sytatix.app;

import android.content.res.AssetFileDescriptor;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the title, album, artist and year tags of a bundled audio file from the ID3v2 tag at the
 * start of its bytes, executed with the asset's descriptor, which it closes.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, String[]> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		// Closing the descriptor's auto-close stream closes the descriptor.
		try (InputStream in = params[0].createInputStream()) {
			return readTags(in);
		} catch (IOException e) {
			// Any read failure gives four empty strings, so the listener always gets four non-null
			// values. This includes a file shorter than its header or its tag, because readFully
			// then throws EOFException.
			return new String[] { "", "", "", "" };
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}

	/**
	 * Title, album, artist and year from the ID3v2 tag that starts the stream; an empty string for
	 * each one the file does not have. The year of a v2.4 tag may stand in its recording time (TDRC).
	 */
	static String[] readTags(InputStream in) throws IOException {
		String[] tags = { "", "", "", "" };
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return tags;
		// The tag's size (after the header) is a 28-bit "synchsafe" integer.
		int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7
				| header[9] & 0x7f;
		byte[] tag = new byte[10 + size];
		// The factory is given the header and the body together, as one whole tag.
		System.arraycopy(header, 0, tag, 0, 10);
		data.readFully(tag, 10, size);
		try {
			ID3v2 id3 = ID3v2TagFactory.createTag(tag);
			String year = id3.getYear();
			if (year == null && id3 instanceof ID3v24Tag) {
				year = ((ID3v24Tag) id3).getRecordingTime();
				// A longer recording time keeps only its first four characters.
				if (year != null && year.length() > 4)
					year = year.substring(0, 4);
			}
			String[] values = { id3.getTitle(), id3.getAlbum(), id3.getArtist(), year };
			for (int i = 0; i < 4; i++)
				if (values[i] != null)
					tags[i] = values[i];
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
			// not a tag that can be read: no tags
		}
		return tags;
	}
}
