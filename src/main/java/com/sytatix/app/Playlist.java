/*
 * Keeps the items in their listed order and maps play positions to item indexes through order,
 * which is the identity unless playbackOrder is SHUFFLE. advance and previous move currentIndex by
 * play position. PlaylistBuilder fills items from resource arrays and, over HTTP, from M3U and PLS
 * URLs, and build copies its fields into a new Playlist. PlaylistLoader keeps the playlist as JSON
 * in private storage, together with order and currentIndex. Comparisons go through compareForm,
 * which caches a text form of each item list in a weak map until prepareCompare clears it.
 */
package com.sytatix.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. The items keep
 * the order of the screen's resource arrays; under SHUFFLE the tracks play in a shuffled order
 * that shuffle() draws. Built by PlaylistBuilder, stored and read back by PlaylistLoader.
 */
public class Playlist {

	/** Stored by name (name() / valueOf), as are the other enums here. */
	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why advance is called: a user's next, the end of a track, or a track that failed to play. */
	public enum AdvanceReason {
		MANUAL, COMPLETED, ERROR
	}

	/** Logical identity: a screen's playlist keeps its id across loads and expansions. */
	public String id;
	public String name;
	/** The activity that owns the playlist. */
	public String className;
	/** Asset folder of the bundled tracks. */
	public String folder;
	public PlaylistSource source;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String coverImageUrl;
	public String sourceFilesUrl;
	public String artistName;
	public String playlistUrl;
	/** When the playlist was expanded (milliseconds since the epoch), 0 if never. */
	public long timestamp;

	/**
	 * The constructor takes a private copy of the list and nothing here changes it afterwards, so
	 * the item indexes held in order and currentIndex stay valid.
	 */
	private final List<AudioItem> items;
	/** The shuffled play order: order[position] is an item index. */
	private int[] order;
	/**
	 * setCurrentIndex keeps this at -1 or at a valid item index.
	 */
	private int currentIndex = -1;

	/**
	 * A single generator is shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();
	/** Item lists in a comparable form, kept between prepareCompare calls. */
	private static final Map<Playlist, String> compareState = new WeakHashMap<Playlist, String>();

	/**
	 * Package-private; order starts as the identity, order[i] = i, and shuffle or fromJson may
	 * replace it.
	 */
	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<AudioItem>(items);
		this.order = new int[this.items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The item's uri, which is its key in the audio cache; null when the index is out of range. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		// Example: with 3 items, 5 and -2 both leave -1, while 2 makes the third item current.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps an index of -1 from matching while there is no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	/**
	 * Returns the first match, so of two items with the same uri only the earlier is ever found.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** Draws a new shuffled order that starts with the current track. */
	public void shuffle() {
		// A Fisher–Yates shuffle: each position i swaps with a position drawn uniformly from 0 to
		// i, which makes every order equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// Swaps the current item into position 0, so play carries on with it and the others follow
		// in shuffled order. Example: order [2,0,3,1] with current 3 becomes [3,0,2,1]. With no
		// current track the loop does not run.
		for (int p = 0; p < order.length && currentIndex != -1; p++) {
			if (order[p] == currentIndex) {
				order[p] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	private int itemAt(int position) {
		// Maps a play position to an item index; under SEQUENTIAL the two are the same number.
		return playbackOrder == PlaybackOrder.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int index) {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			for (int p = 0; p < order.length; p++)
				if (order[p] == index)
					return p;
		}
		return index;
	}

	/**
	 * Moves to the next track in play order. With ONE_TRACK a completed track plays again; past
	 * the last track ALL_TRACKS starts over and OFF stays. Without a current track the first
	 * track in play order becomes current. False when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = items.size();
		// Example with 4 items in SEQUENTIAL and current 3: OFF returns false and stays on 3,
		// while ALL_TRACKS wraps to 0. Under SHUFFLE with order [2,0,3,1] and current 3, which is
		// at position 2, the next item is order[3], which is 1.
		if (n == 0)
			return false;
		if (currentIndex == -1) {
			currentIndex = itemAt(0);
			return true;
		}
		// Only COMPLETED repeats the track. MANUAL and ERROR move on, so a user can still skip,
		// and a track that fails is not started again and again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
			return true;
		int position = positionOf(currentIndex) + 1;
		if (position >= n) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first track ALL_TRACKS goes to the
	 * last and the other modes stay. False when there is no previous track.
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0)
			return false;
		// Like advance, this starts from the first track in play order, not the last.
		if (currentIndex == -1) {
			currentIndex = itemAt(0);
			return true;
		}
		// Example with SHUFFLE order [2,0,3,1] and current 2, which is at position 0: ALL_TRACKS
		// goes to order[3], which is 1, and the other modes return false.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = n - 1;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/** The same logical playlist: the same id. False for null. */
	public boolean isSameAs(Playlist other) {
		// Two playlists that both have a null id count as the same.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** The same list: the same id and the same tracks in the same order. False for null. */
	public boolean matches(Playlist other) {
		// The compared form covers the type, uri and title of each item, in listed order rather
		// than play order. Modes, current index and shuffle order do not count.
		return isSameAs(other) && compareForm(this).equals(compareForm(other));
	}

	/** The same tracks play in the same order. */
	public boolean isSameOrder(Playlist other) {
		// Each side maps positions through its own order, so two shuffles of the same items match
		// only if they play alike. The size check comes first so that other.itemAt(p) stays in
		// range.
		if (other == null || other.size() != size())
			return false;
		for (int p = 0; p < items.size(); p++)
			if (!items.get(itemAt(p)).matches(other.items.get(other.itemAt(p))))
				return false;
		return true;
	}

	/** Drops the compared forms kept from earlier comparisons; called before comparing. */
	public static synchronized void prepareCompare() {
		// A form is built once for each playlist and reused until this clears it, so a comparison
		// that must see the items as they are now calls this first.
		compareState.clear();
	}

	/**
	 * Synchronized on the class together with prepareCompare, so a clear never interleaves with a
	 * lookup. The form has three lines for each item: type, uri and title.
	 */
	private static synchronized String compareForm(Playlist playlist) {
		// The WeakHashMap compares keys by identity, because Playlist does not override equals,
		// and a playlist that is no longer referenced drops out of it.
		String form = compareState.get(playlist);
		if (form == null) {
			StringBuilder text = new StringBuilder();
			for (AudioItem item : playlist.items)
				text.append(item.type).append('\n').append(item.uri).append('\n').append(item.title).append('\n');
			form = text.toString();
			compareState.put(playlist, form);
		}
		return form;
	}

	/**
	 * True when a screen's resource playlist holds a remote playlist (an M3U or PLS URL), which
	 * only the playlist manager can expand.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Pairs the two arrays by index and stops at the shorter one. valueOf throws
		// IllegalArgumentException for a type name it does not know.
		for (int i = 0; i < files.length && i < types.length; i++)
			if (isRemotePlaylist(AudioItem.Type.valueOf(types[i].trim()), files[i]))
				return true;
		return false;
	}

	static boolean isRemotePlaylist(AudioItem.Type type, String uri) {
		if (type == AudioItem.Type.ASSET || uri == null)
			return false;
		String path = uri.split("[?#]")[0].toLowerCase(Locale.US);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	private static String at(String[] values, int index) {
		// An array that is null or shorter than files gives empty strings instead of failing.
		return values != null && index < values.length ? values[index] : "";
	}

	/**
	 * Builds a Playlist from a screen's resource arrays (files, titles, descriptions and track
	 * types, paired by index). addTracks also expands remote playlists; it runs on the playlist
	 * manager's worker thread and may be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String className;
		/**
		 * The default asset folder; build copies it into the playlist.
		 */
		public String folder = "audio";
		public PlaylistSource source;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String coverImageUrl;
		public String sourceFilesUrl;
		public String artistName;
		public String playlistUrl;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private long timestamp;
		/**
		 * Volatile, because cancel is called from another thread than the one running addTracks.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		/** The context is the owner activity. */
		public PlaylistBuilder(Context context) {
			// Records the activity's runtime class name; id and name are left null.
			this.className = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks the four arrays name, as they are. */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			// Leaves state at PENDING and expands nothing, so build still gives a playlist.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), "", "", "",
						AudioItem.Type.valueOf(at(types, i).trim())));
			return this;
		}

		/**
		 * Adds the tracks the four arrays name, each remote playlist (M3U or PLS) replaced by the
		 * tracks it lists; they are of its kind (remote files or live streams). A remote playlist
		 * that can not be read fails the expansion, and build() then gives null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A builder cancelled before it starts adds nothing, and build then gives null.
			if (state == PlaylistLoader.State.CANCELLED)
				return this;
			state = PlaylistLoader.State.RUNNING;
			try {
				for (int i = 0; i < files.length; i++) {
					// Cancellation is checked only between entries, so a fetchPlaylist that is
					// already under way runs to its end first.
					if (state == PlaylistLoader.State.CANCELLED)
						return this;
					AudioItem.Type type = AudioItem.Type.valueOf(at(types, i).trim());
					if (isRemotePlaylist(type, files[i]))
						fetchPlaylist(files[i], at(titles, i), at(descriptions, i), type);
					else
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), "", "", "", type));
				}
				// Set only on success, so a failed expansion keeps the timestamp 0.
				timestamp = System.currentTimeMillis();
				finish(PlaylistLoader.State.DONE);
			}
			catch (IOException ex) {
				// One unreadable remote playlist fails the whole builder. A malformed URL is an
				// IOException too. Tracks added before the failure stay in items, but build gives
				// null.
				ex.printStackTrace();
				finish(PlaylistLoader.State.FAILED);
			}
			return this;
		}

		private void finish(PlaylistLoader.State result) {
			// A cancel that came in while running wins over DONE or FAILED, so build still gives
			// null.
			if (state != PlaylistLoader.State.CANCELLED)
				state = result;
		}

		/** Reads an M3U (#EXTINF titles) or PLS (FileN / TitleN) playlist; relative entries resolve against its URL. */
		private void fetchPlaylist(String url, String title, String description, AudioItem.Type type) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try {
				// Any status other than 200 fails the expansion, including redirects that the
				// connection did not follow.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// PLS: FileN / TitleN pairs by number. M3U: one entry a line, #EXTINF giving a title.
				Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
				List<String[]> list = new ArrayList<String[]>();
				// (?i) lets both File1= and file1= match. Group 1 chooses the slot, group 2 is the
				// entry number and group 3 is the value.
				Pattern plsLine = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");
				String entryTitle = null;
				boolean pls = false;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					Matcher m = plsLine.matcher(line);
					// The [playlist] line switches to PLS reading for the rest of the body. Entry
					// lines before it have already been added as M3U entries.
					if (line.equalsIgnoreCase("[playlist]"))
						pls = true;
					else if (pls && m.matches()) {
						Integer n = Integer.valueOf(m.group(2));
						if (!plsEntries.containsKey(n))
							plsEntries.put(n, new String[2]);
						// Example: File2=b.mp3 followed by Title2=Song B gives entry 2 the pair
						// ["b.mp3", "Song B"]. A repeated key overwrites the earlier value.
						plsEntries.get(n)[m.group(1).equalsIgnoreCase("File") ? 0 : 1] = m.group(3).trim();
					}
					else if (!pls && line.startsWith("#EXTINF:"))
						entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// An entry line takes the title of the #EXTINF line just before it, which
						// is the text after its first comma: #EXTINF:123,Artist - Song gives
						// "Artist - Song". entryTitle is then reset so the title applies to this
						// entry only.
						list.add(new String[] { line, entryTitle });
						entryTitle = null;
					}
				}
				reader.close();
				// The TreeMap gives the entries in numeric order, so File2 comes before File10
				// even though it sorts after it as text.
				if (pls)
					list.addAll(plsEntries.values());
				for (String[] entry : list) {
					// A PLS number that has a Title but no File is skipped.
					if (entry[0] == null)
						continue;
					// An entry without its own title takes the resource title.
					String entryName = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
					items.add(new AudioItem(new URL(base, entry[0]).toString(), entryName, description, "", "", "", type));
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/** Null when the expansion failed or was cancelled; with no tracks, an empty playlist. */
		public Playlist build() {
			// Only FAILED and CANCELLED give null; both PENDING and DONE build.
			if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED)
				return null;
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.name = name;
			playlist.className = className;
			playlist.folder = folder;
			playlist.source = source;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.coverImageUrl = coverImageUrl;
			playlist.sourceFilesUrl = sourceFilesUrl;
			playlist.artistName = artistName;
			playlist.playlistUrl = playlistUrl;
			playlist.timestamp = timestamp;
			// The builder sets no current track, so shuffle only draws an order here and does not
			// move any item to the front.
			if (playbackOrder == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file in the app's private files. The state
	 * may be set to CANCELLED from another thread; a cancelled load stops before building.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED set from another thread is seen by the thread running load or
		 * save.
		 */
		public volatile State state = State.PENDING;
		/** The playlist's expansion time: read by load, written by save. */
		public long timestamp;
		private Playlist playlist;

		/** A loader that reads a file with load. */
		public PlaylistLoader() {
		}

		/** A loader that writes this playlist with save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			// The timestamp is copied once, here; a later change to playlist.timestamp does not
			// reach the saved file.
			this.timestamp = playlist != null ? playlist.timestamp : 0;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that is not a
		 * playlist leaves the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts reads nothing, and createPlaylist then gives
			// null.
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;
			String text;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					bytes.write(buffer, 0, n);
				in.close();
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			catch (IOException ex) {
				// A failed read, a missing file included, leaves the loader FAILED unless it was
				// cancelled, and the exception still reaches the caller.
				finish(State.FAILED);
				throw ex;
			}
			// A cancel that came in during the read drops the text before it is parsed.
			if (state == State.CANCELLED)
				return;
			try {
				// A missing required key makes fromJson throw JSONException, and an unknown enum
				// name makes valueOf throw IllegalArgumentException. Both leave the loader FAILED
				// without throwing, unlike a read error.
				playlist = fromJson(new JSONObject(text));
				timestamp = playlist.timestamp;
				finish(State.DONE);
			}
			catch (JSONException | IllegalArgumentException ex) {
				ex.printStackTrace();
				finish(State.FAILED);
			}
		}

		/** The playlist that load read; null if it read none. */
		public Playlist createPlaylist(Context context) {
			// Ignores the context and only hands back what load read.
			return playlist;
		}

		/** Writes the playlist, with its modes and timestamp, to the file. */
		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				// The JSON is built before the file is opened. openFileOutput with MODE_PRIVATE
				// truncates the file, so an error while building the JSON leaves the earlier file
				// untouched.
				byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(data);
				}
				finally {
					out.close();
				}
				finish(State.DONE);
			}
			catch (JSONException ex) {
				finish(State.FAILED);
				// Wrapped, so callers handle a single exception type for every failure of save.
				throw new IOException(ex);
			}
			catch (IOException ex) {
				finish(State.FAILED);
				throw ex;
			}
		}

		private void finish(State result) {
			if (state != State.CANCELLED)
				state = result;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value leaves the key out. The optString(key, null) reads
			// in fromJson then give null again.
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("className", playlist.className);
			json.put("folder", playlist.folder);
			// A null source is left out, and fromJson's has("source") check reads the missing key
			// back as null.
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("coverImageUrl", playlist.coverImageUrl);
			json.put("sourceFilesUrl", playlist.sourceFilesUrl);
			json.put("artistName", playlist.artistName);
			json.put("playlistUrl", playlist.playlistUrl);
			// Writes the loader's timestamp, the one taken from the playlist when the loader was
			// made.
			json.put("timestamp", timestamp);
			// order and currentIndex are stored too, so a shuffled playlist comes back with the
			// same order and current track.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int index : playlist.order)
				order.put(index);
			json.put("order", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("year", item.year);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray entries = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				// uri and type are required, and getString throws without them. The other fields
				// fall back to the empty string through optString.
				items.add(new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
						entry.optString("album"), entry.optString("artist"), entry.optString("year"),
						AudioItem.Type.valueOf(entry.getString("type"))));
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.className = json.optString("className", null);
			playlist.folder = json.optString("folder", null);
			playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.coverImageUrl = json.optString("coverImageUrl", null);
			playlist.sourceFilesUrl = json.optString("sourceFilesUrl", null);
			playlist.artistName = json.optString("artistName", null);
			playlist.playlistUrl = json.optString("playlistUrl", null);
			playlist.timestamp = json.getLong("timestamp");
			JSONArray order = json.getJSONArray("order");
			// order is sized to the items by the constructor, so a stored order of another length
			// is rejected here instead of overflowing the array below.
			if (order.length() != items.size())
				throw new JSONException("order does not fit the items");
			for (int p = 0; p < order.length(); p++)
				playlist.order[p] = order.getInt(p);
			// Goes through setCurrentIndex, so a stored index out of range leaves no current
			// track.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
