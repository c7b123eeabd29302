/*
 * Manages a cache of downloaded audio files as an Android service that can be both bound and
 * started. It holds one current AudioCacheMap, chosen by file name, and keeps maps in a static
 * registry keyed by that name. Loading, saving, downloading and per-file updates are sent by
 * intent to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their local
 * broadcasts come back to the four inner receivers, which update item status and re-broadcast
 * results under this service's own actions. A counter keeps the download notification in the
 * foreground, and when it falls to zero pending changes are saved. onCreate must run before any
 * status change or broadcast, because it sets the broadcast manager and attaches the status
 * listener.
 */
package com.sytatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Registry of cache maps by file name, shared by all instances and created on the first
	 * putCache. startSaver registers a map here before starting AudioCacheSaver with the file name
	 * and a timestamp in the intent.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Passed as the first constructor argument to each AudioCacheMap this service creates: the
	 * field initializer, selectCache and onCreate.
	 */
	static int getDefaultCacheSize() { return 1024; }

	/**
	 * Name of the file the map in cache belongs to. Empty means no file has been opened yet, which
	 * openCache treats as a first open and merges. Downloads and cancels also carry it as
	 * EXTRA_AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a broadcast belongs
	 * to this file.
	 */
	private String currentKey = "";
	/**
	 * Wall-clock millis. A status change or a load stamps lastChangeTime, a confirmed save sets
	 * lastSaveTime to the time that save started, and hasUnsavedChanges compares the two.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the save in flight. startSaver drops a request for the same name, and the saver
	 * receiver accepts only broadcasts naming it, then resets it to "". A save for another name
	 * replaces it, so from then on only that newer save's result is honoured.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight. loadCache skips a repeat request for it. The LOADED, CANCELLED,
	 * FILE_NOT_FOUND and ERROR handlers compare against it and reset it to "".
	 */
	private String loadingFile;
	/**
	 * When non-empty, the saver receiver loads this name after any save outcome and then clears
	 * it. loadCache clears it when it loads the same name directly.
	 */
	private String pendingKey = "";

	/**
	 * URIs whose download was sent by startDownload or reported as DOWNLOADING. Being a set,
	 * marking a key twice leaves one entry. Each handler that removes the last key sets the field
	 * back to null, which is why isDownloading checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Told of each status change after the STATUS_CHANGE broadcast, and only when it is non-null.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Counts calls to showForegroundNotification. Completion handlers, and startDownload when it
	 * sends no download, decrement it and clamp it at zero. On reaching zero they save pending
	 * changes and remove the foreground notification.
	 */
	private int activeDownloads;
    /**
     * Set in onCreate and used to repost the foreground notification with download progress.
     */
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so every progress update edits the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

	/**
	 * The count rises before startForeground. Every call uses the same notification id, so
	 * repeated calls replace one notification rather than adding more.
	 */
	private void showForegroundNotification(Notification notification) {
		++this.activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Given to each map this service creates or selects. A successful delete becomes a DELETED
	 * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			} else {
				AudioCacheService.this.broadcastErrorMessage(fromUri,
					AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener above is already set here.
	 * statusListener is declared further down and is still null at this point, which is why
	 * onCreate attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);

	/**
	 * A null or empty key is ignored, and a null map removes the entry under that key. The
	 * registry is a ConcurrentHashMap created on first use, so putCache("a", null) on a fresh
	 * process creates an empty registry and removes nothing.
	 */
	public final static void putCache(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (AudioCacheService.cacheMaps == null) {
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (AudioCacheService.cacheMaps != null) {
				if (cacheMap != null) {
					AudioCacheService.cacheMaps.put(key, cacheMap);
				} else {
					AudioCacheService.cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Stamps lastChangeTime before broadcasting, so hasUnsavedChanges turns true and the next
	 * saveIfChanged writes the map. It uses localBroadcastManager, which is only set in onCreate.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
	        /* broadcast */ {
		        Intent intent = new Intent();
		        intent.setAction(ACTION_STATUS_CHANGE);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Receivers get the enum constant's name as a string, not the enum itself.
		        intent.putExtra(EXTRA_STATUS, status.name());
		        intent.putExtra(EXTRA_FILE, key);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	        }
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(key, status);
			}
		}
    };

	/**
	 * Returns null for a null or empty key, for an unknown key, and before any putCache has
	 * created the registry.
	 */
	public final static AudioCacheMap getCache(String key) {
		AudioCacheMap result = null;
		if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
			result = AudioCacheService.cacheMaps.get(key);
		}
		return result;
	}

	/**
	 * Records in the private preferences file "AudioCacheService" that a merge source was not
	 * found or has already been merged. isNotFound reads the flag back, and mergeAndDelete then
	 * skips that file. apply() writes asynchronously.
	 */
	private final static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
			        // 9 is the length of "notfound_", so the buffer fits exactly. For example, key
			        // "list" gives "notfound_list", with capacity 13.
			        StringBuffer sb = new StringBuffer(9 + key.length());
			        sb.append("notfound_").append(key);
			        key = sb.toString();

					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * No queue is kept: a request for the name already saving is dropped, and an empty name or
	 * null map does nothing.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(this.savingFile)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.putCache(fileName, cache);
					intent.putExtra(EXTRA_FILENAME, fileName);
					// The stamp is taken before the save runs. A change at 2500 during a save
					// stamped 2000 therefore stays newer than lastSaveTime, and the data is saved
					// again later.
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					this.savingFile = fileName;
					// Started as a foreground service so the save can run while the app is in the
					// background on newer Android versions.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * The loaded map is reported asynchronously through AudioCacheLoaderReceiver. An empty name,
	 * or the name already loading, starts nothing.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(this.loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				this.loadingFile = fileName;
				startService(intent);
				// Clearing the matching pendingKey here stops a later save completion from loading
				// the same file a second time.
				if (fileName.equals(pendingKey)) {
					pendingKey = "";
				}
			}
		}
	}

	/**
	 * This setter and the three below forward to the current map and silently do nothing once
	 * cache is null, as it is after onDestroy.
	 */
	public final void setItemValue(String key, int value) {
		if (this.cache != null) {
			this.cache.setItemValue(key, value);
		}
	}

	public final void setItemValueAndStatus(String key, int value, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setItemValueAndStatus(key, value, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setItemStatus(key, status);
		}
	}

	public final void setItemFlag(String key, boolean flag) {
		if (this.cache != null) {
			this.cache.setItemFlag(key, flag);
		}
	}

	/**
	 * Empty string when no map is present.
	 */
	public final String getCacheDirectory() {
		String result = "";
		if (this.cache != null) {
			result = this.cache.getCacheDirectory();
		}
		return result;
	}

	/**
	 * False for a null or empty key and for any key never passed to markNotFound.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean result = false;
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
			        StringBuffer sb = new StringBuffer(9 + key.length());
			        sb.append("notfound_").append(key);
			        key = sb.toString();

				result = prefs.getBoolean(key, false);
			}
		}
		return result;
	}

	/**
	 * Saves the current file only when there are unsaved changes. With no current file, startSaver
	 * does nothing.
	 */
	private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
    		this.startSaver(this.currentKey, this.cache);
        }
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Re-registers the current map under its name so the registry holds this exact object, then
	 * saves it. openCache calls this before switching away.
	 */
	private void commitCurrent() {
		AudioCacheService.putCache(this.currentKey, cache);
		this.saveCache(this.currentKey);
	}

	/**
	 * Strictly greater: both times start at 0, so a fresh instance reports no changes until a
	 * status change or load stamps lastChangeTime.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later.
	 * Alert-once and ongoing mean progress updates don't sound again and can't be swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
	        this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(this.getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
        }
		return this.notificationBuilder;
	}

	/**
	 * Saves the current map under fileName even when fileName differs from currentKey, as
	 * ACTION_SAVE_CACHE with an explicit name can request.
	 */
	private void saveCache(String fileName) {
		this.startSaver(fileName, cache);
	}

	private void markDownloading(String key) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(key);
	}

	/**
	 * fileName must not be null; an empty name is ignored and reopening the current name does
	 * nothing.
	 */
	public final void openCache(String fileName) {
		if (fileName.length() > 0) {
			if (this.cache != null) {
				if (fileName.equals(this.currentKey)) {
					return;
				}
				// First open: items gathered before any file was chosen are merged into that
				// file's registered map instead of being lost.
				if (this.currentKey == null || this.currentKey.length() <= 0) {
					this.selectCache(fileName, true);
					return;
				}
				// Switching files: the outgoing map is registered and saved first, and the new one
				// is selected without merging.
				this.commitCurrent();
			}
			// Also reached when cache is null; the target is then selected without merging.
			this.selectCache(fileName, false);
		}
	}

	/**
	 * Makes the map registered under key the current one. An unknown name gets a fresh empty
	 * map, which is registered at once and filled asynchronously by the loader; its LOADED broadcast
	 * calls this again with merge set. When merge is set and the registered map is a different
	 * object, the current map's items are merged into it before it replaces the current map.
	 */
	private void selectCache(String key, boolean merge) {
		AudioCacheMap cacheMap = getCache(key);

		if (cacheMap == null) {
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			// The constructor only takes the delete listener, so the status listener is attached
			// here.
			this.cache.statusListener = statusListener;
			putCache(key, cache);
			this.loadCache(key);
		} else {
			// Listeners are reattached so that changes to an existing registered map are broadcast
			// through this instance.
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;
        	if (merge && this.cache != null && cacheMap != this.cache) {
				cacheMap.merge(this.cache);
        	}
			this.cache = cacheMap;
		}

		this.currentKey = key;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean downloadFile(String key) {
		return this.startDownload(key, false, false, null);
	}

	/**
	 * Returns true if the key is already pending, if its file is already on disk, or once the
	 * download request has been sent. Returns false for a null or empty key, no current map, or
	 * unavailable storage. The foreground notification is shown before these checks, and removed
	 * again when no download was sent, since no completion then lowers the count.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// The field is read once, and every step below works on that map.
		AudioCacheMap cache = this.cache;
		boolean result = false;
		boolean exists = false;

		// An already pending key returns true at once and leaves the notification count unchanged.
		if (this.isDownloading(key)) {
			return true;
		} else {
	        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());

			if (cache != null && key != null && key.length() > 0) {
				// With overwrite set the cached entry is ignored. Otherwise the file itself must
				// still exist; if it is gone, the item is downloaded again.
				if (!overwrite && cache.isCached(key)) {
					String toPath = cache.getFilePath(key);
					exists = (new File(toPath)).exists();
					if (exists) {
						// Cache hit: status READY and an ALREADY_IN_CACHE broadcast, with no
						// download sent.
						cache.setItemStatus(key, CacheItem.Status.READY);
						this.broadcastAlreadyInCache(key, toPath);
						result = true;
					}
				}

				if (!exists) {
					// If storage is unavailable, nothing changes and result stays false.
					if (CachePrefs.isStorageAvailable()) {
						cache.setItemStatus(key, CacheItem.Status.QUEUED);
						String toPath;
						File cacheDir = new File(cache.getCacheDirectory());
						// The mkdirs result is not checked; it is also false when the directory
						// already exists.
						cacheDir.mkdirs();
						toPath = cache.createFilePath(key);
						// The path is stored in the map first, and the intent below reads it back
						// from there.
						cache.setFilePath(key, toPath);

						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, key);
						downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));

						// Content limits handed to the downloader: the Accept header value and a
						// list of MIME types it is told are unacceptable.
						downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

						// Tags the request with the current file name; later downloader broadcasts
						// echo it to decide `current`.
						downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentKey);

						downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
						if (autoplayIntent != null) {
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
						}
						downloadIntent.putExtra(EXTRA_OVERWRITE, false);
						ArrayList<String> unacceptable = new ArrayList<String>();
						unacceptable.add("text/html");

						downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

						this.startService(downloadIntent);

						result = true;

						// Marked after sending, so the isDownloading check below is true and the
						// raised count stays until a completion broadcast lowers it.
						this.markDownloading(key);
					}
				}
			}
			// Balances the increment when no download is pending. For example, with the count at
			// 0, a cache hit raises it to 1 and lowers it back to 0, so changes are saved and the
			// notification removed. If another download is running, the count goes 2 to 1 and the
			// notification stays.
			if (!this.isDownloading(key)) {
				--this.activeDownloads;
				if (this.activeDownloads <= 0) {
					this.activeDownloads = 0;
					this.saveIfChanged();
					this.stopForeground(/* remove */ true);
				}
			}
		}

		return result;
	}

	final boolean isDownloading(String key) {
		return this.pendingDownloads != null
			&& key != null
			&& this.pendingDownloads.contains(key);
	}

	/**
	 * Only QUEUED or DOWNLOADING items produce a CANCEL request. The pending set and count are
	 * adjusted later, when FileDownloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key) {
		if (this.cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = this.cache.getItemStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.sytatix.app.FileDownloader.action.CANCEL", null, this.getApplicationContext(),
					FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentKey);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the key is cached, before the asynchronous
	 * delete finishes. Its outcome is reported through a DELETED or ERROR broadcast. A cached item
	 * whose file is already gone is reset directly with no broadcast, and an empty path changes
	 * nothing.
	 */
	public final boolean deleteItem(final String key) {
		boolean result = false;
		if (this.cache != null && key != null && key.length() > 0) {
			if (CachePrefs.isStorageAvailable()) {
				if (this.cache.isCached(key)) {
					final String path = this.cache.getFilePath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									// Runs after the background delete: the flag is cleared and
									// the status set to READY before DELETED is broadcast.
									if (success) {
										AudioCacheService.this.cache.setItemFlag(key, false);
										AudioCacheService.this.cache.setItemStatus(key, CacheItem.Status.READY);
										AudioCacheService.this.broadcastDeleted(key, path);
									} else {
										AudioCacheService.this.broadcastErrorMessage(key,
											AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							})).execute(path);
						} else {
							this.cache.setItemFlag(key, false);
							this.cache.setItemStatus(key, CacheItem.Status.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Asks the loader to load another file in merge-and-delete mode; the result is handled in
	 * AudioCacheLoaderReceiver's LOADED branch. fileName must not be null. The current file and
	 * names already marked not found start nothing.
	 */
	public final void mergeAndDelete(String fileName) {
		boolean fileNotFound = false;
		if (fileName != null && fileName.length() > 0) {
			fileNotFound = AudioCacheService.isNotFound(this, fileName);
		}
		if (fileName.length() > 0) {
			if (!fileNotFound) {
				if (!fileName.equals(currentKey)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, fileName);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Each of these readers returns an empty item, false or "" when no map is present.
	 */
	public final CacheItem getItem(String key) { return this.cache != null ? this.cache.getItem(key) : CacheItem.empty(); }

	public final boolean hasItem(String key) { return this.cache != null ? this.cache.hasItem(key) : false; }

	public final boolean isCached(String key) { return this.cache != null ? this.cache.isCached(key) : false; }

	public final String getFilePath(String key) { return this.cache != null ? this.cache.getFilePath(key) : ""; }

	public final String getFileName(String key) { return this.cache != null ? this.cache.getFileName(key) : ""; }

    /**
     * Set in onCreate. Broadcasts through it stay within this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Keys of the extras carried by intents sent to and received from the other services. Renaming
     * one changes what those intents carry.
     */
    private static final String EXTRA_FROM_URI = "com.sytatix.app.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.sytatix.app.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.sytatix.app.extra.FILE";
    private static final String EXTRA_FILENAME = "com.sytatix.app.extra.FILENAME";
    /**
     * Read by ACTION_SAVE_CACHE to save only when hasUnsavedChanges is true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.sytatix.app.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.sytatix.app.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.sytatix.app.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.sytatix.app.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATUS = "com.sytatix.app.extra.STATUS";
	private static final String EXTRA_TIMESTAMP = "com.sytatix.app.extra.TIMESTAMP";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sytatix.app.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_PROGRESS_BYTES = "com.sytatix.app.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.sytatix.app.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.sytatix.app.extra.ERROR_MESSAGE";
	private static final String EXTRA_MERGE_AND_DELETE = "com.sytatix.app.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ACCEPT_HEADER = "com.sytatix.app.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sytatix.app.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_KEY = "com.sytatix.app.extra.KEY";
	private static final String EXTRA_PATH = "com.sytatix.app.extra.PATH";

	/**
	 * The first six name commands handled in onStartCommand. The rest name broadcasts this service
	 * sends to its clients.
	 */
	private static final String ACTION_SET_ITEM = "com.sytatix.app.AudioCache.action.SET_ITEM";
	private static final String ACTION_SAVE_CACHE = "com.sytatix.app.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.sytatix.app.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_DOWNLOAD = "com.sytatix.app.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.sytatix.app.AudioCache.action.DELETE";
	private static final String ACTION_START = "com.sytatix.app.AudioCache.action.START";
	private static final String ACTION_STATUS_CHANGE = "com.sytatix.app.AudioCache.broadcast.STATUS_CHANGE";
	private static final String ACTION_SAVED = "com.sytatix.app.AudioCache.broadcast.SAVED";
	private static final String ACTION_LOADED = "com.sytatix.app.AudioCache.broadcast.LOADED";
	private static final String ACTION_CANCELLED = "com.sytatix.app.AudioCache.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOADED = "com.sytatix.app.AudioCache.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOADING = "com.sytatix.app.AudioCache.broadcast.DOWNLOADING";
	private static final String ACTION_DELETED = "com.sytatix.app.AudioCache.broadcast.DELETED";
	private static final String ACTION_ALREADY_IN_CACHE = "com.sytatix.app.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String ACTION_ERROR = "com.sytatix.app.AudioCache.broadcast.ERROR";

	public AudioCacheService() { super(); }

    /**
     * Each helper broadcasts one result under this service's action, with the file name or the URI
     * and path as extras.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMsg) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		intent.putExtra(EXTRA_FILE, key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty file extra, used when no message or item applies.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

    @Override
    public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioCacheService>(this);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

		// Replaces a missing map or the EMPTY instance, then attaches the status listener, which
		// was still null when the field initializer ran.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener );
		}
		this.cache.statusListener = this.statusListener;

        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice. The saving and loading names are reset so the first request is
        // not taken for a duplicate.
        if (this.downloaderReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.sytatix.app.FileDownloader.broadcast.DOWNLOADED");
    	    filter.addAction("com.sytatix.app.FileDownloader.broadcast.DOWNLOADING");
    	    filter.addAction("com.sytatix.app.FileDownloader.broadcast.PROGRESS");
    	   	filter.addAction("com.sytatix.app.FileDownloader.broadcast.CANCELLED");
    	   	filter.addAction("com.sytatix.app.FileDownloader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
    	    if (this.downloaderReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        	}
        }
        if (this.saverReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.sytatix.app.AudioCacheSaver.broadcast.SAVED");
    	   	filter.addAction("com.sytatix.app.AudioCacheSaver.broadcast.CANCELLED");
    	   	filter.addAction("com.sytatix.app.AudioCacheSaver.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
    	    if (this.saverReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        		this.savingFile = "";
        	}
        }
        if (this.loaderReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.sytatix.app.AudioCacheLoader.broadcast.LOADED");
    	   	filter.addAction("com.sytatix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    	   	filter.addAction("com.sytatix.app.AudioCacheLoader.broadcast.CANCELLED");
    	   	filter.addAction("com.sytatix.app.AudioCacheLoader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
    	    if (this.loaderReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        		this.loadingFile = "";
        	}
        }
        if (this.updaterReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.sytatix.app.AudioCacheUpdater.broadcast.SAVED");
    	   	filter.addAction("com.sytatix.app.AudioCacheUpdater.broadcast.CANCELLED");
    	   	filter.addAction("com.sytatix.app.AudioCacheUpdater.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
    	    if (this.updaterReceiver != null) {
        		this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        	}
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
    }

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
        	this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
        	this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
        	this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
        	this.saverReceiver = null;
        	this.savingFile = "";
		}
        if (this.loaderReceiver != null) {
        	this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
        	this.loaderReceiver = null;
        	this.loadingFile = "";
		}
        if (this.updaterReceiver != null) {
        	this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
        	this.updaterReceiver = null;
		}

        this.saveIfChanged();

        if (this.cache != null) {
        	this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        	;
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
				fileName = this.currentKey;
			}
			// With ONLY_IF_CHANGED set and, for example, lastChangeTime 500 against lastSaveTime
			// 800, nothing is saved.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.hasUnsavedChanges()) {
				this.saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
				fileName = this.currentKey;
			}
			this.loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			;
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteItem(fromUri);
		}

        return Service.START_NOT_STICKY;
    }

    /**
     * Receives results from AudioCacheUpdater, which DOWNLOADED forwards for items of a file other
     * than the current one. Only keys still pending lower the notification count. SAVED also
     * re-broadcasts DOWNLOADED and fires autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.sytatix.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplay != null) {
							// A cancelled autoplay intent is ignored, and handling continues.
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								; // continue
							}
						}
					}

					// Only pending keys raised the count, so only they lower it here; a
					// non-pending key just gets the DOWNLOADED broadcast.
					if (AudioCacheService.this.isDownloading(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, toPath);

						--AudioCacheService.this.activeDownloads;

						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(/* remove */ true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.sytatix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isDownloading(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						--AudioCacheService.this.activeDownloads;

						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(/* remove */ true);
						}
					}
				}
			} else if ("com.sytatix.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isDownloading(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						--AudioCacheService.this.activeDownloads;

						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(/* remove */ true);
						}
					}
				}
			}
		}
	}

    /**
     * Receives AudioCacheLoader results. Plain loads are matched against the current key or
     * loadingFile, and merge-and-delete loads take separate branches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytatix.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        if (fileName != null && fileName.length() > 0) {
		        	boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
			        if (mergeAndDelete) {
			        	// The current file is never merged into itself or deleted.
			        	if (fileName != null && fileName.length() > 0 && !fileName.equals(currentKey)) {
			        		AudioCacheMap loadedMap = AudioCacheService.getCache(fileName);

			        		// merge the loaded map with the current one, then delete its file and remember it as not found
			        		if (loadedMap != null) {
								if (loadedMap != null) {
									loadedMap.deleteListener = AudioCacheService.this.deleteListener;
									loadedMap.statusListener = AudioCacheService.this.statusListener;
				        			if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
			            				loadedMap.merge(AudioCacheService.this.cache);
				            		}
			            			AudioCacheService.this.cache = loadedMap;
				            		// The merged map becomes current and is registered under
				            		// currentKey. Its entry under fileName is removed below,
				            		// leaving the current name as its only key.
				            		AudioCacheService.putCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
				        		}

				        		// Resolves the name inside the app's private files directory. The
				        		// delete runs in the background and its result is ignored.
				        		File file = AudioCacheService.this.getFileStreamPath(fileName);

				        		if (file.exists()) {
						            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						            	@Override
						            	public void onResult(boolean success) {;}
									})).execute(file.getAbsolutePath());
				        		}

			        			// Marked so later mergeAndDelete calls for this name return early.
			        			AudioCacheService.markNotFound(AudioCacheService.this, fileName);

								if (fileName != null && fileName.length() > 0) {
									if (AudioCacheService.cacheMaps != null) {
										AudioCacheService.cacheMaps.remove(fileName);
									}
								}
								// Stamped so the next saveIfChanged writes the merged content
								// under the current name.
								AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

								AudioCacheService.this.broadcastLoaded(fileName);
			        		}
			        	}
			        } else {
			        	// A LOADED result for a file that is no longer current is ignored, and
			        	// loadingFile keeps its value.
			        	if (fileName.equals(currentKey)) {
			        		// Merge folds items added while the load ran into the loaded map.
			        		AudioCacheService.this.selectCache(fileName, true);

							if (fileName.equals(AudioCacheService.this.pendingKey)) {
								AudioCacheService.this.pendingKey = "";
							}

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			        		AudioCacheService.this.broadcastLoaded(fileName);

			        		// Cleared so the same name can be loaded again.
			        		AudioCacheService.this.loadingFile = "";
			        	}
		        	}
		        }
            } else if ("com.sytatix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
	        		AudioCacheService.this.broadcastCancelled(fileName);
	        		AudioCacheService.this.loadingFile = "";
				}
            } else if ("com.sytatix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		        // In merge mode a missing file is only marked, so it is not tried again. Otherwise
		        // an error is broadcast if it was the load in flight.
		        if (mergeAndDelete) {
		        	AudioCacheService.markNotFound(AudioCacheService.this, fileName);
		        } else {
		        	if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
		        		AudioCacheService.this.broadcastError();
		        		AudioCacheService.this.loadingFile = "";
					}
		        }
            } else if ("com.sytatix.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		        // Errors from merge-and-delete loads are ignored.
		        if (!mergeAndDelete) {
			        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
			    		AudioCacheService.this.broadcastError();
			    		AudioCacheService.this.loadingFile = "";
				    }
		        }
            }
		}
	}

    /**
     * Receives AudioCacheSaver results for the name in savingFile only. All three outcomes clear
     * savingFile and then load pendingKey if one is waiting. Only SAVED advances lastSaveTime and
     * sends this service's SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytatix.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
		    		// Every change stamped before the save started now counts as saved.
		    		AudioCacheService.this.lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
			    	Intent savedIntent = new Intent();
			    	savedIntent.setAction(ACTION_SAVED);
			    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	savedIntent.putExtra(EXTRA_FILENAME, fileName);
			    	AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
			    	AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
						// loadCache clears pendingKey itself when it matches, and the next line
						// clears it in every case.
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingKey);
						AudioCacheService.this.pendingKey = "";
					}
				}
            } else if ("com.sytatix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
		        	AudioCacheService.this.broadcastCancelled(fileName);
		        	AudioCacheService.this.savingFile = "";
		        	if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingKey);
						AudioCacheService.this.pendingKey = "";
					}
				}
            } else if ("com.sytatix.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
		        	AudioCacheService.this.broadcastError();
		        	AudioCacheService.this.savingFile = "";
		        	if (AudioCacheService.this.pendingKey != null && AudioCacheService.this.pendingKey.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingKey);
						AudioCacheService.this.pendingKey = "";
					}
				}
            }
		}
	}

    /**
     * Receives FileDownloader broadcasts. `current` is true when the request was tagged with the
     * file now open. Otherwise the current map is still updated if it holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // For example, a download sent while "a" was open finishes after the switch to "b":
            // its tag "a" makes current false.
            boolean current = fileName != null && fileName.equals(AudioCacheService.this.currentKey);

                if ("com.sytatix.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	                if (fromUri != null && fromUri.length() > 0) {
	                	if (current || AudioCacheService.this.cache.hasItem(fromUri)) {
		                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

		                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
		                    // Also covers downloads that startDownload did not send in this
		                    // instance, so their completion lowers the count.
		                    AudioCacheService.this.markDownloading(fromUri);

		                    Intent downloadingIntent = new Intent();
		                    downloadingIntent.setAction(ACTION_DOWNLOADING);
		                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
		                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
		                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
			            }
		            }
	            }

	            if ("com.sytatix.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	                if (fromUri != null && fromUri.length() > 0) {
	                	if (current || AudioCacheService.this.cache.hasItem(fromUri) ) {
		                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

		                    AudioCacheService.this.cache.setItemFlag(fromUri, true);
		                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

		                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
		                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		                        if (autoplay != null) {
			                        try {
				                        autoplay.send();
			                        } catch (PendingIntent.CanceledException e) {
				                        ; // continue
			                        }
		                        }
		                    }

		                    // Computed before the key is removed, since removing it makes
		                    // isDownloading false.
		                    boolean disposeOfNotification = current || AudioCacheService.this.isDownloading(fromUri);

		                    if (AudioCacheService.this.pendingDownloads != null) {
		                        AudioCacheService.this.pendingDownloads.remove(fromUri);
		                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
			                        AudioCacheService.this.pendingDownloads = null;
			                    }
		                    }

		                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

						    if (disposeOfNotification) {
								--AudioCacheService.this.activeDownloads;
								if (AudioCacheService.this.activeDownloads <= 0) {
									AudioCacheService.this.activeDownloads = 0;
									AudioCacheService.this.saveIfChanged();
						        	AudioCacheService.this.stopForeground(/* remove */ true);
							    }
					        }
						}

					    // Still inside the URI check but outside the hasItem branch. For a
					    // non-current file, the current map may be updated above and the owning
					    // file is also updated by the service started here.
					    if (!current) /* handle an item in a secondary playlist */ {
							String toPath = intent.getStringExtra(EXTRA_TO_PATH);
							if (fileName != null && !fileName.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty())
							{
			            	    Intent updaterIntent = new Intent("com.sytatix.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
			            	    	AudioCacheUpdater.class);
							    if (intent != null) {
							    	// All original extras are copied, including the autoplay ones
							    	// that AudioCacheUpdaterReceiver's SAVED branch reads.
							    	updaterIntent.putExtras(intent.getExtras());
							    }
							    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							    updaterIntent.putExtra(EXTRA_KEY, fromUri);
							    updaterIntent.putExtra(EXTRA_PATH, toPath);
			            	    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
			            	}
					    }
                    }
	            }

	            if ("com.sytatix.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
	                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	                if (fromUri != null && fromUri.length() > 0) {
	                	if (current || AudioCacheService.this.cache.hasItem(fromUri) ) {
		            		long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
			                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
		                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				        	String msg = "";
				        	if (toPath != null) {
				            	// Shows only the file name. "/music/track.mp3" becomes
				            	// "track.mp3", a backslash is tried when no slash is present, and
				            	// a path with neither is shown whole.
				            	int slashIndex = toPath.lastIndexOf('/');
				            	if (slashIndex < 0) {
				            		slashIndex = toPath.lastIndexOf('\\');
						        }
					            if (slashIndex >= 0) {
					            	msg = toPath.substring(slashIndex + 1);
					           	} else {
					           		msg = toPath;
					            }
					        }
		                    // Byte counts are cast to int for setProgress, so values above
		                    // Integer.MAX_VALUE do not keep their value.
		                    Notification notification =
	                            AudioCacheService.this.getNotificationBuilder().setContentText(msg)
	                        	.setProgress(
		                        	(int) total, (int) progress, false // indeterminate
		                        )
	                            .build()
	                        ;
	                        // Same id as startForeground, so the foreground notification is
	                        // updated in place.
	                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
			            }
		            }
	            }

	            if ("com.sytatix.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
	                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	                if (fromUri != null && fromUri.length() > 0) {
	                	if (current || AudioCacheService.this.cache.hasItem(fromUri) ) {
		                    // The item is marked CANCELLED only when it is current or the current
		                    // map holds it.
		                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
	                	}

							// Only requests from the current file or pending keys counted toward
							// the notification, so only they decrement it, whichever map holds
							// the item.
							if (current || AudioCacheService.this.isDownloading(fromUri)) {
			            		if (AudioCacheService.this.pendingDownloads != null) {
				                    AudioCacheService.this.pendingDownloads.remove(fromUri);
				                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
				                    	AudioCacheService.this.pendingDownloads = null;
					                }
				                }
								--AudioCacheService.this.activeDownloads;
								if (AudioCacheService.this.activeDownloads <= 0) {
									AudioCacheService.this.activeDownloads = 0;
								    AudioCacheService.this.saveIfChanged();
						        	AudioCacheService.this.stopForeground(/* remove */ true);
							    }
					        }
				    }
	            }

	            if ("com.sytatix.app.FileDownloader.broadcast.ERROR".equals(action)) {
	                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	                if (fromUri != null && fromUri.length() > 0) {
	                	if (current || AudioCacheService.this.cache.hasItem(fromUri) ) {
		                    // The downloader's message is forwarded with the item URI when
		                    // present. Otherwise a generic error with an empty file is sent.
		                    AudioCacheService.this.cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

		                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
		                	if (errorMsg != null && errorMsg.length() > 0) {
			                	Intent errorIntent = new Intent();
			                	errorIntent.setAction(ACTION_ERROR);
			                	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
			                	errorIntent.putExtra(EXTRA_FILE, fromUri);
			                	AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
				            } else {
				                AudioCacheService.this.broadcastError();
				            }
	                	}

		                    if (current || AudioCacheService.this.isDownloading(fromUri)) {
		                		if (AudioCacheService.this.pendingDownloads != null) {
			                    	AudioCacheService.this.pendingDownloads.remove(fromUri);
			                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
				                    	AudioCacheService.this.pendingDownloads = null;
				                    }
				                }
								--AudioCacheService.this.activeDownloads;
								if (AudioCacheService.this.activeDownloads <= 0) {
									AudioCacheService.this.activeDownloads = 0;
							        AudioCacheService.this.saveIfChanged();
						        	AudioCacheService.this.stopForeground(/* remove */ true);
							    }
						    }
		            }
	            }
		}
	}
}
