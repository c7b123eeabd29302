/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * a volatile field and in SharedPreferences, so other components can poll progress through the
 * static getters. The static lastPlaylist is set by a successful load or expand and by
 * setCurrentPlaylist, and EXPAND and SAVE work on it, so one of those must happen first. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or builder that the
 * worker thread checks.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616388_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.sytatix.app.Audio616388.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.sytatix.app.Audio616388.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.sytatix.app.Audio616388.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.sytatix.app.Audio616388.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.sytatix.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.sytatix.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.sytatix.app.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.sytatix.app.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; EXPAND reports ERROR_EXPANDING and SAVE
     * reports ERROR_SAVING while it is null.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel it
     * while onHandleIntent is using it on the worker thread; load and save each replace it with a
     * new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND branches check it before reporting success.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio616388_PlaylistManager() {
        super("Audio616388_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio616388_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, and sets the
     * matching status for every case but cancellation, which leaves LOADING for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load, so the file's age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader returns null without changing the status, and the caller
                // decides what to report. A failed one is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, now 10,000 and a file timestamp of 4,000 give an age of 6,000;
                    // with a max age of 5,000 the file is reported STALE.
                    long age = now - this.loader.timestamp;
                    // a positive max age marks files that are too old (or dated in the future) as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus committed, falling back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.sytatix.app.Audio616388.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * The status is kept in the field for broadcasts and also committed to preferences, so other
     * components can poll it through the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    public static String getActionPrefix() {
        return "com.sytatix.app.Audio616388.PlaylistManager.";
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.sytatix.app.Audio616388.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a poll through getStatus right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The receiver learns the cause only from the status name in EXTRA_STATUS, so setStatus must
     * be called before this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader, which does the writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // Needed on the expand-then-save path, where the status is EXPANDED when this method is
        // reached.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only if it is pending or running and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent retIntent;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, so a file older than that is reported
                // STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading, so a cancel that arrives during the load discards even a
                // playlist that loaded, and CANCELLED_LOADING is reported instead.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        retIntent = new Intent();
                        retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers reacting to it can already read
                        // getCurrentPlaylist.
                        lastPlaylist = playlist;
                        retIntent.putExtra(EXTRA_FILENAME, fileName);
                        retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(retIntent);
                    }
                } else {
                    // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by the status
                    // carried in EXTRA_STATUS.
                    retIntent = new Intent();
                    retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra(EXTRA_STATUS, this.status.name());
                    retIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(retIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with tracks taken from four string-array resources
                // whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist plToExpand = lastPlaylist;
                if (plToExpand != null) {
                    String playlistId = plToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, while a null filename with the flag set
                    // still reaches savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, plToExpand.id);
                        return;
                    } else if (plToExpand != null) {
                        resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(plToExpand.id, plToExpand.name);
                            if (this.expander != null) {
                                // The four arrays are passed together to addTracks, which takes
                                // the track's file, title, description and type from each.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // These fields come from the original playlist because the builder
                                // is given only its id and name.
                                this.expander.coverImageUrl = plToExpand.coverImageUrl;
                                this.expander.sourceFilesUrl = plToExpand.sourceFilesUrl;
                                this.expander.artistName = plToExpand.artistName;
                                this.expander.playlistUrl = plToExpand.playlistUrl;
                                this.expander.className = plToExpand.className;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled by onStartCommand or onDestroy during addTracks or build
                    // leads to CANCELLED_EXPANDING below instead of any result.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, and the expanded playlist
                            // replaces lastPlaylist, so a later SAVE writes the expanded version.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                retIntent = new Intent();
                                retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlist;
                                retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(retIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs within this same intent, so the status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
                                // second broadcast follows the EXPANDED one.
                                savePlaylist(playlist, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                // Reached when no playlist has been loaded or set, so there is no id to put in the
                // error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever was last loaded, expanded or set; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // The cancel work is done in onStartCommand, so nothing is left to do when the
                // CANCEL intent reaches the queue.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, which is what
     * lets CANCEL reach a load or expand still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            // The flag and the CANCELLED state are read by the worker thread through the volatile
            // fields once the current load or expand returns.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
