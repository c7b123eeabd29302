/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome through local broadcasts. A load reads a file through Playlist.PlaylistLoader, rejects
 * it when older than a maximum age, and stores the result in the static currentPlaylist. An expand
 * then builds a new playlist from that current one plus four string-array resources, and can save
 * it afterwards; a save writes currentPlaylist to a file. Every state change goes through
 * setStatus, which also writes the status to shared preferences so the static getStatus helpers
 * can read it from other components. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio616348_PlaylistManager extends IntentService {
    /**
     * Each ACTION_ value starts with the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.sytatix.app.Audio616348.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sytatix.app.Audio616348.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sytatix.app.Audio616348.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sytatix.app.Audio616348.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a shorter prefix than the actions, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.sytatix.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.sytatix.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.sytatix.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Zero disables the age check in loadPlaylist; createLoadIntent always sends zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.sytatix.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent back to listeners through LocalBroadcastManager, each with category
     * DEFAULT.
     */
    private static final String ACTION_ERROR = "com.sytatix.app.Audio616348.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the shared-preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.sytatix.app.Audio616348.PlaylistManager";


    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark these cancelled while
     * the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist loaded by one request stays available to later EXPAND and SAVE
     * requests and to getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read its name
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset on this instance, so later requests handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Audio616348_PlaylistManager() {
        super( "Audio616348_PlaylistManager" );
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for
     * the given file, without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context,
                Audio616348_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // An explicit 0 means no age limit; without this extra, onHandleIntent would fall back to
        // one day.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns the loaded playlist or null, and leaves the reason for a null in status: STALE,
     * NOT_FOUND, ERROR_LOADING, or the unchanged LOADING when the read was cancelled.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // Taken before the read, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                loader.load( this, filename );
                // A cancelled read returns null and leaves the status as it is; the caller
                // decides what to report. A failed read is ERROR_LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    long age = now - loader.timestamp;
                    // For example, with maxAgeMillisecs of 86,400,000 and a file stamped two days
                    // earlier, age is 172,800,000, which is over the limit, so the result is
                    // STALE; a timestamp later than now gives a negative age and is also STALE.
                    if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears about the playlist here, before the loaded broadcast
                        // goes out from onHandleIntent.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                } else if ( loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a live instance, so it works from any component
     * holding a context and returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context
                .getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( statusPrefs != null && statusPrefs.contains( "STATUS" ) ) {
            // valueOf needs the stored text to be an exact enum name, which setStatus guarantees
            // by writing name().
            status = PlaylistStatus.valueOf( statusPrefs.getString( "STATUS",
                    PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * Returns the shared start of the ACTION_ strings, so a receiver can recognise this service's
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.sytatix.app.Audio616348.PlaylistManager.";
    }


    static void setCurrentPlaylist( Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
     * broadcast carries no playlist id.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null);
        } else {
            setStatus( PlaylistStatus.SAVING );
            // This loader wraps an existing playlist for writing and replaces any loader from an
            // earlier request, so onDestroy and CANCEL act on this one.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null ) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                } catch ( IOException e ) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null);
                }
            }
        }
    }

    /**
     * Every status change must go through here so that the field and the persisted copy read by
     * getStatus stay equal.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        saveStatusPreference( "STATUS", newStatus );
    }

    private void broadcastPlaylistSaved( String filename ) {
        Intent responseIntent = new Intent();
        responseIntent.setAction( ACTION_PLAYLIST_SAVED );
        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
        responseIntent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( responseIntent );
    }


    private void saveStatusPreference( String key, PlaylistStatus value ) {
        SharedPreferences statusPrefs = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE );
        if ( statusPrefs != null ) {
            SharedPreferences.Editor prefsEdit = statusPrefs.edit();
            if ( prefsEdit != null ) {
                prefsEdit.putString( key, value.name() );
                // commit writes synchronously on the worker thread, so the new status is readable
                // through getStatus by the time the broadcast that follows is sent.
                prefsEdit.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistId ) {
        Intent responseIntent = new Intent();
        responseIntent.setAction( ACTION_ERROR );
        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status name tells receivers which kind of failure this was, since all errors share
        // one action.
        responseIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            responseIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            responseIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( responseIntent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper context ) {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }
    /**
     * Both checks read the persisted status, so they see work started by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request, because every broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so destroying the service does not cancel a write in
        // progress; a load or expand still pending or running is marked cancelled.
        if ( status != PlaylistStatus.SAVING
                && loader != null
                && ( loader.isRunning() || loader.isPending() ) ) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        } if ( expander != null
                && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                // The status is set to LOADING before the filename is checked, so even a rejected
                // request moves through LOADING first.
                final String filename = intent
                        .getStringExtra( EXTRA_FILENAME );
                final long maxAgeMillisecs = intent
                        .getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS );
                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null);
                } else {
                    Playlist playlist = loadPlaylist ( filename,
                            maxAgeMillisecs );
                    // Cancellation is checked first, so a CANCEL that arrived during the read wins
                    // over a playlist that was loaded anyway.
                    if ( cancelled
                            || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null);
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction( ACTION_PLAYLIST_LOADED );
                            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The current playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            responseIntent.putExtra( EXTRA_FILENAME, filename );
                            responseIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( responseIntent );
                        }
                    } else { // Not loaded.
                        // Covers STALE, NOT_FOUND and ERROR_LOADING results; the status extra says
                        // which one it was.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        responseIntent.putExtra( EXTRA_STATUS, status.name() );
                        responseIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcastManager.sendBroadcast( responseIntent );
                    }
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                // An expand works on currentPlaylist, so a load must have succeeded first;
                // otherwise it ends with ERROR_EXPANDING and an error broadcast with no ids.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if ( playlist != null ) {
                    playlistId = playlist.id;
                    final int filesResId = intent
                            .getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent
                            .getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent
                            .getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent
                            .getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent
                            .getStringExtra( EXTRA_FILENAME );
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( "".equals( filename ) ?
                            false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    } else if ( playlist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
                            if ( expander != null ) {
                                // The four arrays are looked up by the resource ids carried in the
                                // intent and passed together to addTracks.
                                String[] files = resources
                                        .getStringArray( filesResId );
                                String[] titles = resources
                                        .getStringArray( titlesResId );
                                String[] descriptions = resources
                                        .getStringArray( descriptionsResId );
                                String[] trackTypes = resources
                                        .getStringArray( trackTypesResId );
                                // The built playlist keeps the original id, name and these
                                // metadata fields, and takes its tracks from the resource arrays.
                                expander.coverImageUrl = playlist.coverImageUrl;
                                expander.sourceFilesUrl = playlist.sourceFilesUrl;
                                expander.artistName = playlist.artistName;
                                expander.playlistUrl = playlist.playlistUrl;
                                expander.className = playlist.className;
                                expanded = expander.addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                    // A CANCEL that arrives while tracks are being built is caught here and
                    // reported as CANCELLED_EXPANDING with the old playlist id.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( expanded != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        // Order on success: status EXPANDED, AudioService notified, current
                        // playlist replaced, expanded broadcast sent, then the optional save with
                        // its own SAVED or error broadcast.
                        AudioService.onPlaylistExpanded( expanded );
                        if ( expanded != null ) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist =  expanded;
                            responseIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
                            broadcastManager.sendBroadcast( responseIntent );
                        }
                        if ( saveAfterExpanding ) {
                            savePlaylist( expanded, filename);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId);
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null);
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                // savePlaylist sets the status again, to SAVING or to ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist , intent
                        .getStringExtra( EXTRA_FILENAME ) );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // ignore,checked in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                // The flag, the loader state and the expander each cover a different point where
                // the worker checks for cancellation in onHandleIntent.
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it once it
        // gets there.
        return super.onStartCommand( intent, flags, startId );
    }
}
