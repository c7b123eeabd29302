/*
 * Immutable value describing one playlist track: its uri, its text tags and its Type. The
 * constructor turns null strings into empty ones and a null type into ASSET, so no field is ever
 * null and matches can compare fields without null checks. The Type decides whether the track is
 * opened from assets, streamed, or can be cached. It travels in intents as a Parcelable whose
 * write order and read order mirror each other.
 */
package com.sytatix.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it travels as an intent extra (for example to
 * SetRingtoneService). The uri is a file name under the playlist's asset folder for a bundled
 * track and an http URL otherwise; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, as named in a screen's track-types array (parsed with valueOf) and stored
	 * by name in the playlist file.
	 */
	public enum Type {
		/** A file bundled in the app's assets. */
		ASSET,
		/** An audio file at an http URL; it may be downloaded to the cache. */
		REMOTE,
		/** A live (Shoutcast) stream at an http URL. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	public AudioItem(String uri, String title, String description, String album, String artist, String year, Type type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
		this.type = type != null ? type : Type.ASSET;
	}

	/** A placeholder that is the same track as no real item (its uri is empty). */
	public static AudioItem empty() {
		return new AudioItem("", "", "", "", "", "", Type.ASSET);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** An http URL (a remote file or a live stream). */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	/** A remote file that can be downloaded to the cache; a live stream can not. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** The same track: the same uri, title and kind. False for null. */
	public boolean matches(AudioItem other) {
		// Description, album, artist and year are left out, so two items that differ only in those
		// count as the same track.
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	/** The same track; false when either is null. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// matches returns false for a null b.
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// The type goes by name and createFromParcel parses it with valueOf, so the constant names
		// are part of the parcel format.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The reads must follow writeToParcel's order exactly.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
