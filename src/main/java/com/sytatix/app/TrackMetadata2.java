/*
 * Immutable value with a stream's listener counts, bitrate and current song title. The constructor
 * is package-private, so only code in this package builds one.
 */
package com.sytatix.app;

/**
 * What a Shoutcast v1 status page (/7.html) tells of a live stream. empty() is one shared instance
 * that stands for "no metadata"; the screens compare it by identity.
 */
public class TrackMetadata2 {
	/**
	 * All counters are zero and the description is empty. Because screens compare by identity, a
	 * newly built all-zero instance does not count as empty.
	 */
	private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream is on the air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String description;

	/** The arguments come in the order of the status page's fields. */
	TrackMetadata2(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null description is stored as "".
		this.description = description != null ? description : "";
	}

	public static TrackMetadata2 empty() {
		return EMPTY;
	}

	/** The song title now playing; never null. */
	public String getDescription() {
		return description;
	}
}
