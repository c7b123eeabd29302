/*
 * Runs playlist loading, expanding from string-array resources, and saving as a background
 * service, and reports each outcome through local broadcasts. Callers start it with intents built
 * from the action and extra constants at the end. onHandleIntent dispatches each queued intent to
 * loadPlaylist, the expand branch, or savePlaylist. A CANCEL intent is acted on at once in
 * onStartCommand by flagging the worker and the active loader or builder. EXPAND and SAVE take
 * their input from the static current playlist, which broadcasts replace before sending; with none
 * there, they report ERROR_EXPANDING or ERROR_SAVING.
 */
package com.sytatix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. The current
 * status is kept in a field for broadcasts and also stored in shared preferences so that
 * getStatus can read it from other components.
 */
public class Audio616312_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and survives the service stopping while the
	 * process lives.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; it holds the loader of the latest load or save and is not cleared
	 * afterwards.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent on the main thread and read by the worker between steps; it
	 * stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and broadcastPlaylistNotLoaded put its name
	 * into EXTRA_STATUS, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Serves both as the shared-preferences file name and as the prefix of every action and
	 * broadcast string.
	 */
	private final static String PROPERTY_PREFIX = "com.sytatix.app.Audio616312.PlaylistManager";
	
	public Audio616312_PlaylistManager() {
		super("Audio616312_PlaylistManager");
	}

	/**
	 * Yields the prefix followed by '.', which is how every ACTION_ and BROADCAST_ value below
	 * begins.
	 */
	public static String getActionPrefix() {
        return PROPERTY_PREFIX + '.';
    }
	
	/**
	 * Updates the field first for this instance's broadcasts, then persists it for getStatus
	 * callers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	saveStatus("STATUS", status);
    }
	
    /**
     * Reads the file written by saveStatus and returns UNKNOWN when no key is stored; the value is
     * the last status any instance wrote, so it can be read after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PROPERTY_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread when the service stops. A loader is marked cancelled only when
		// the status is not SAVING, so a save in progress is left to finish; a running or pending
		// builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio616312_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    // Load a playlist file. maxAgeMillis is expressed in milliseconds; a file older than that
	// is reported as stale, and a value of 0 or less accepts a file of any age
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Stored in the field before loading so onStartCommand and onDestroy can cancel this load
		// from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one (a file that is not a playlist) is a loading error.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with
					// maxAgeMillis 5,000 the file is STALE, with 0 it is FRESH. A timestamp later
					// than now gives a negative age, which is stale unless maxAgeMillis is 0 or
					// less.
					long dataAge = now - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only the fresh path notifies AudioService; stale, missing and failed
						// files return null.
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input fails before the status becomes SAVING; broadcastError reports
		// ERROR_SAVING with the file name when one was given.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The loader wraps the playlist for writing and replaces the field so the cancel paths see
		// it; onDestroy leaves it alone because the status is SAVING while save runs.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// Returns early on success, so the error lines below run only after an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stops the whole service, not just this start request.
    			stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
            	// day; createLoadIntent always sets it to 0.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                
                if (fileName != null && !"".equals(fileName)) {
                	playlist = loadPlaylist(fileName, maxAgeMillis);
                }
                else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
                	return;
                }

                // Checked after loading, so a cancel that arrives during the load wins even over a
                // successful result: the status becomes CANCELLED_LOADING although loadPlaylist
                // may already have set FRESH and notified AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
                	return;
                }

            	// broadcastPlaylistNotLoaded carries the status loadPlaylist left, such as STALE,
            	// NOT_FOUND or ERROR_LOADING.
            	if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                }
            	else {
            		broadcastPlaylistNotLoaded(fileName);
            	}
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
                Playlist srcPlaylist = getCurrentPlaylist();
                if (srcPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                	return;
                }
                // Kept so the cancel and error broadcasts below can name the source playlist.
                String playlistId = srcPlaylist.id;
                
                // Each id defaults to 0 when absent and is resolved with getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes the empty-string test, so with the flag set it
                // reaches savePlaylist and ends as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, srcPlaylist.id);
                	return;
                }
                else if (srcPlaylist != null) {
        			Resources resources = getResources();
        			if (resources != null) {
        				// The builder starts from the source's id and name, copies its other
        				// metadata fields, then takes the four resource arrays as tracks before
        				// build.
        				expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
        				if (expander != null) {
        					String[] files = resources.getStringArray(filesResId);
        					String[] titles = resources.getStringArray(titlesResId);
        					String[] descriptions = resources.getStringArray(descriptionsResId);
        					String[] trackTypes = resources.getStringArray(trackTypesResId);
        					expander.coverImageUrl = srcPlaylist.coverImageUrl;
        					expander.sourceFilesUrl = srcPlaylist.sourceFilesUrl;
        					expander.artistName = srcPlaylist.artistName;
        					expander.playlistUrl = srcPlaylist.playlistUrl;
        					expander.className = srcPlaylist.className;
        					playlist = expander
        						.addTracks(files, titles, descriptions, trackTypes)
        						.build();
        				}
        			}
                }
                
                // A cancel that reached the builder during addTracks or build discards the result
                // instead of reporting EXPANDED.
                if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
                	return;
                }
                
                if (playlist != null) {
                	// Order here: status EXPANDED, AudioService notified, the broadcast makes this
                	// the current playlist, and only then the optional save moves the status to
                	// SAVING and then SAVED or ERROR_SAVING.
                	setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		
                	if (playlist != null) {
                		broadcastPlaylistExpanded(playlist);
                	}
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, fileName);
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again for valid input; this earlier set covers the time
        		// before its checks run.
        		setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
            	// Do nothing, handled in onStartCommand above
            	return;
            }
        }
    }

	/**
	 * Sends nothing for a null playlist; the extras carry only the file name and playlist id, so
	 * receivers fetch the playlist itself with getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Like broadcastPlaylistLoaded, it replaces the current playlist before sending, so a later
	 * SAVE writes the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The file name and playlist id extras are left out when null, so receivers must check for
	 * them; EXTRA_STATUS is always present and holds the name from the last setStatus.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made after setStatus
	 * returns sees the new value; storing status.name() lets getStatus rebuild it with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PROPERTY_PREFIX, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }
    }

	public static final String ACTION_CANCEL = PROPERTY_PREFIX + ".action.CANCEL";
	public static final String ACTION_LOAD = PROPERTY_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PROPERTY_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PROPERTY_PREFIX + ".action.SAVE";

	public static final String BROADCAST = PROPERTY_PREFIX + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA = "com.sytatix.app.PlaylistManager.extra.";
	/**
	 * Private, like the max-age key below, so it is not visible to other classes; createLoadIntent
	 * is the shown way to build a LOAD intent.
	 */
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
}
