/*
 * Thread-safe index of the audio cache, keyed by track uri and backed by an access-ordered
 * LinkedHashMap capped at maxSize. Lookups and setters go through synchronized methods, and
 * setters create an item on first use through obtain. Status setters notify statusListener. An
 * insert past the cap evicts the least recently used item and deletes its file in a
 * FileDeleteTask. load and save read and write the same field order, so a saved map comes back in
 * the same recency order.
 */
package com.sytatix.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem per track uri (the key). It keeps at most maxSize items;
 * past that the least recently used one is dropped, its file deleted and the outcome reported to
 * deleteListener. Setters add the item they name, and a status change is reported to
 * statusListener. Items name their file only, inside getCacheDirectory(). Synchronized, because
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use maps on their worker threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Sentinel for "no map": it keeps no item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile so that a listener set on one thread is seen by the workers. It is called while the
	 * map's lock is held, on whichever thread changed the status.
	 */
	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// Access order: the eldest entry is the least recently used one.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after each insert. With maxSize 2, a third key makes the size 3, so
				// the least recently used item is dropped and its file deleted. With maxSize 0, as
				// in EMPTY, every new item is dropped at once.
				boolean drop = this.size() > AudioCacheMap.this.maxSize;
				if (drop) {
					AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
				}
				return drop;
			}
		};
	}

	private void deleteFile(final String key, CacheItem item) {
		// An item with no file name has nothing to delete; this covers a null name and the empty
		// name that load gives for one saved without a name. The listener is told only when a file
		// existed.
		if (item.fileName != null && item.fileName.length() > 0) {
			final String path = new File(this.getCacheDirectory(), item.fileName).getPath();
			if (new File(path).exists()) {
				(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						DeleteListener listener = AudioCacheMap.this.deleteListener;
						if (listener != null) {
							listener.onDeleted(key, path, success);
						}
					}
				})).execute(path);
			}
		}
	}

	private CacheItem obtain(String key) {
		// get also counts as a use, which moves the key to the most recently used end.
		CacheItem item = this.items.get(key);
		if (item == null) {
			// Inserting the new item may evict the eldest one.
			item = CacheItem.empty();
			this.items.put(key, item);
		}
		return item;
	}

	/**
	 * The folder for cached files: the app's own cache folder on external storage.
	 */
	public String getCacheDirectory() {
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data");
		// The package name is taken from this class, so the folder follows the app's package.
		return new File(root, AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/**
	 * A new path in the cache directory for the track at key, named after its last path segment.
	 */
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become underscores, so
		// a last segment "my song.mp3" becomes "my_song.mp3". A uri without a path segment is
		// named "audio".
		name = (name != null ? name : "audio").replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash code of the whole key is used as a prefix, so tracks with equal last
		// segments get different names unless their keys' hash codes match.
		return new File(this.getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	public synchronized void setFilePath(String key, String path) {
		// Only the name is stored; getFilePath joins it with the cache directory again.
		this.obtain(key).fileName = new File(path).getName();
	}

	/**
	 * The full path of the item's file; a name the map does not hold as a key is taken as a file
	 * name (the screens pass CacheItem.fileName). Empty when there is no name.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = this.items.get(key);
		String name = item != null ? item.fileName : key;
		return name != null && name.length() > 0 ? new File(this.getCacheDirectory(), name).getPath() : "";
	}

	public synchronized String getFileName(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The live item, or a new empty one for a key the map does not hold.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		// The empty item returned for an unknown key is not inserted, so setting its fields
		// changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);
		return item != null && item.hasLocalFile;
	}

	public synchronized CacheItem.Status getItemStatus(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized void setItemStatus(String key, CacheItem.Status status) {
		CacheItem item = this.obtain(key);
		// Only real changes are reported; setting the same status again is silent.
		if (item.status != status) {
			item.status = status;
			AudioCacheApi.StatusListener listener = this.statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		this.obtain(key).hasLocalFile = flag;
	}

	public synchronized void setItemValue(String key, int value) {
		this.obtain(key).value = value;
	}

	public synchronized void setItemValueAndStatus(String key, int value, CacheItem.Status status) {
		// The value is set before the status, so a listener reacting to the status reads the new
		// value.
		this.setItemValue(key, value);
		this.setItemStatus(key, status);
	}

	/**
	 * Adds the other map's items; where both hold a key, the other map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// The other map's entries are copied under its own lock and inserted under this one, so
		// the two locks are never held together. The CacheItem objects themselves are shared
		// between the maps, and inserts past maxSize evict and delete files as usual.
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads the map written by save from the app's private file fileName, least recently used
	 * item first. FileNotFoundException when there is no such file; IllegalArgumentException for
	 * an unknown status.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// This map has no delete listener. If the file holds more items than the default size, the
		// evicted items' files are deleted without any report.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			for (int count = in.readInt(); count > 0; --count) {
				String key = in.readUTF();
				// Items are inserted in file order, and save writes the eldest first, so recency
				// survives a save and load.
				CacheItem item = cache.obtain(key);
				item.fileName = in.readUTF();
				// valueOf throws IllegalArgumentException for a name that is not in
				// CacheItem.Status.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.hasLocalFile = in.readBoolean();
				item.value = in.readInt();
			}
		} finally {
			in.close();
		}
		return cache;
	}

	synchronized void save(Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces the file's previous contents.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			// The count is written first, then for each item its key, file name, status name, flag
			// and value. load reads them in exactly this order.
			out.writeInt(this.items.size());
			// Iterating does not change the access order, and the lock keeps the setters out until
			// the write ends.
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeUTF(item.status.name());
				out.writeBoolean(item.hasLocalFile);
				out.writeInt(item.value);
			}
		} finally {
			out.close();
		}
	}
}
