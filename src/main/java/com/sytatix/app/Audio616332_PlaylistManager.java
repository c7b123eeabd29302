/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file. An
 * EXPAND intent rebuilds the current playlist with tracks taken from resource string arrays. A
 * SAVE intent writes the current playlist to a file. Each step records its PlaylistStatus both in
 * a field and in private SharedPreferences, so the static helpers can read progress from any
 * context, and results go out as local broadcasts. A CANCEL intent is handled in onStartCommand on
 * the main thread, which flags the running loader and builder through shared volatile fields.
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

public class Audio616332_PlaylistManager extends IntentService {
  private static final String EXTRA_PACKAGE="com.sytatix.app.";
  private static final String MANAGER_NAME="PlaylistManager";
  private static final String ACTION_PREFIX="com.sytatix.app.Audio616332.PlaylistManager.";
  private static final String SHARED_PREFS="com.sytatix.app.Audio616332.PlaylistManager";
  private static final String A_LOAD=ACTION_PREFIX+"action.LOAD";
  private static final String A_EXPAND=ACTION_PREFIX+"action.EXPAND";
  private static final String A_SAVE=ACTION_PREFIX+"action.SAVE";
  private static final String A_CANCEL=ACTION_PREFIX+"action.CANCEL";
  private static final String B_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
  private static final String B_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String B_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
  private static final String B_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
  private static final String B_ERROR=ACTION_PREFIX+"broadcast.ERROR";
  private static final String KEY_STATUS="STATUS";
  private static final String E_FILENAME=EXTRA_PACKAGE+MANAGER_NAME+".extra.FILENAME";
  private static final String E_PLAYLIST_ID=EXTRA_PACKAGE+MANAGER_NAME+".extra.PLAYLIST_ID";
  private static final String E_MAX_AGE_MILLISECS=EXTRA_PACKAGE+MANAGER_NAME+".extra.MAX_AGE_MILLISECS";
  private static final String E_FILES_RES_ID=EXTRA_PACKAGE+MANAGER_NAME+".extra.FILES_RES_ID";
  private static final String E_TITLES_RES_ID=EXTRA_PACKAGE+MANAGER_NAME+".extra.TITLES_RES_ID";
  private static final String E_DESCRIPTIONS_RES_ID=EXTRA_PACKAGE+MANAGER_NAME+".extra.DESCRIPTIONS_RES_ID";
  private static final String E_TRACK_TYPES_RES_ID=EXTRA_PACKAGE+MANAGER_NAME+".extra.TRACK_TYPES_RES_ID";
  private static final String E_SAVE_AFTER_EXPANDING=EXTRA_PACKAGE+MANAGER_NAME+".extra.SAVE_AFTER_EXPANDING";
  private static final String E_STATUS=EXTRA_PACKAGE+MANAGER_NAME+".extra.STATUS";
  /**
   * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int arithmetic before
   * widening to long; used as the LOAD max age when the intent carries none.
   */
  private static final long MAX_AGE_MILLISECS_DAY=1000*60*60*24;
  /**
   * Static so the playlist survives the service stopping between queued intents; EXPAND and SAVE
   * read it, and the loaded and expanded broadcasts replace it.
   */
  private static Playlist _currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the same
   * instance reports a cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Builds an explicit intent for this service, which the caller passes to startService to queue a
   * load.
   */
  static Intent createLoadIntent(Context context,String filename) {
    Intent intent=new Intent(A_LOAD,null,context,Audio616332_PlaylistManager.class);
    intent.putExtra(E_FILENAME,filename);
    // a max age of 0 disables the staleness check
    intent.putExtra(E_MAX_AGE_MILLISECS,0L);
    return intent;
  }

  /**
   * Returns null when reading was cancelled, failed, was stale or missing, or threw. After a
   * cancel the status is left unchanged; a failed read is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename,long maxAgeMillis) {
    Playlist playlist=null;
    loader=new Playlist.PlaylistLoader();
    if(loader!=null) {
      try {
        // The time is taken before reading, so the age is measured from when loading began.
        long now=System.currentTimeMillis();
        loader.load(this,filename);
        if(loader.isCancelled()||loader.hasFailed()) {
          if(loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        long age=now-loader.timestamp;
        // For example, a timestamp 1,000 ms before now with a max age of 500 gives age 1000 > 500,
        // so the result is STALE. A negative age means a timestamp in the future, which also
        // counts as STALE.
        if(maxAgeMillis>0L&&(age<0L||age>maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // Only a fresh read builds the playlist and notifies AudioService; onHandleIntent decides
        // whether it becomes current.
        playlist=loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return _currentPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, so it reflects the last step run even when the
   * service is not running; returns UNKNOWN if nothing is stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(SHARED_PREFS,Context.MODE_PRIVATE);
    if(prefs!=null&&prefs.contains(KEY_STATUS)) {
      status=PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context)==PlaylistStatus.EXPANDING;
  }

  /**
   * Both helpers read the persisted status, not the instance field, since callers have no
   * reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus st=getStatus(context);
    return st==PlaylistStatus.LOADING||st==PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus st=getStatus(context);
    return st==PlaylistStatus.SAVING||st==PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    _currentPlaylist=playlist;
  }

  public Audio616332_PlaylistManager() {
    super("Audio616332_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the writer, so it is left alone; a reading loader is
    // marked cancelled.
    if(status!=PlaylistStatus.SAVING) {
      if(loader!=null&&(loader.isRunning()||loader.isPending())) {
        loader.state=Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if(expander!=null&&(expander.isPending()||expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent==null) {
      return;
    }
    String action=intent.getAction();
    if(A_LOAD.equals(action)) {
      // LOADING is persisted before reading so that isLoadingOrExpanding is true for the whole
      // read.
      setStatus(PlaylistStatus.LOADING);
      String filename=intent.getStringExtra(E_FILENAME);
      // createLoadIntent always sends 0, which skips the age check; the one-day default applies
      // only to intents built elsewhere.
      long maxAge=intent.getLongExtra(E_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS_DAY);
      if(filename==null||"".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,null);
        return;
      }
      Playlist playlist=loadPlaylist(filename,maxAge);
      // Cancellation is checked after the read and overrides any result, even a fresh playlist,
      // with CANCELLED_LOADING.
      if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename,null);
        return;
      }
      if(playlist!=null) {
        broadcastPlaylistLoaded(filename,playlist);
      }
      else {
        // A not-loaded result covers stale, missing and failed reads; the broadcast carries the
        // status set by loadPlaylist so receivers can tell these apart.
        broadcastPlaylistNotLoaded(filename);
      }
    }
    else if(A_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is taken into a local variable so the same playlist is used throughout,
      // even if another load replaces it.
      Playlist unexpanded=_currentPlaylist;
      if(unexpanded!=null) {
        Playlist expanded=null;
        String previousId=unexpanded.id;
        // Missing resource ids default to 0.
        int filesResId=intent.getIntExtra(E_FILES_RES_ID,0);
        int titlesResId=intent.getIntExtra(E_TITLES_RES_ID,0);
        int descriptionsResId=intent.getIntExtra(E_DESCRIPTIONS_RES_ID,0);
        int trackTypesResId=intent.getIntExtra(E_TRACK_TYPES_RES_ID,0);
        String filename=intent.getStringExtra(E_FILENAME);
        // An empty filename turns off saving after expansion. A null filename still reaches
        // savePlaylist when the flag is true, and savePlaylist reports ERROR_SAVING.
        boolean saveAfterExpanding="".equals(filename)?false:intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING,false);
        Resources resources;
        if(cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,unexpanded.id);
          return;
        }
        else if(unexpanded!=null&&(resources=getResources())!=null) {
          // Kept in a field so onStartCommand or onDestroy can cancel it while tracks are being
          // added.
          expander=new Playlist.PlaylistBuilder(unexpanded.id,unexpanded.name);
          if(expander!=null) {
            String[] urls=resources.getStringArray(filesResId);
            String[] titles=resources.getStringArray(titlesResId);
            String[] descriptions=resources.getStringArray(descriptionsResId);
            String[] types=resources.getStringArray(trackTypesResId);
            // Copies the metadata from the unexpanded playlist, so the expanded playlist differs
            // only in its tracks.
            expander.coverImageUrl=unexpanded.coverImageUrl;
            expander.sourceFilesUrl=unexpanded.sourceFilesUrl;
            expander.artistName=unexpanded.artistName;
            expander.playlistUrl=unexpanded.playlistUrl;
            expander.className=unexpanded.className;
            expanded=expander.addTracks(urls,titles,descriptions,types).build();
          }
        }
        // A builder cancel takes priority over any built playlist and reports the id captured
        // before expanding.
        if(expander!=null&&expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,previousId);
        }
        else if(expanded!=null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified first. broadcastPlaylistExpanded then makes the expanded
          // playlist current, so later SAVE intents write it.
          AudioService.onPlaylistExpanded(expanded);
          broadcastPlaylistExpanded(expanded);
          if(saveAfterExpanding) {
            savePlaylist(expanded,filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,previousId);
        }
      }
      else {
        // There is no current playlist to expand, so the error carries neither a filename nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
      }
    }
    else if(A_SAVE.equals(action)) {
      // SAVE writes whatever playlist is current when the intent reaches the queue, whether it
      // came from a load or an expand.
      setStatus(PlaylistStatus.SAVING);
      String filename=intent.getStringExtra(E_FILENAME);
      savePlaylist(_currentPlaylist,filename);
    }
    else if(A_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    if(intent!=null) {
      String action=intent.getAction();
      if(A_CANCEL.equals(action)) {
        cancelled=true;
        if(loader!=null) {
          loader.state=Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(expander!=null) {
          expander.cancel();
        }
        // stopSelf asks the system to stop the service, which leads to onDestroy.
        stopSelf();
      }
    }
    // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
    return super.onStartCommand(intent,flags,startId);
  }

  private void setStatus(PlaylistStatus status) {
    this.status=status;
    // The field serves the broadcasts from this instance, and the stored copy serves the static
    // getters.
    saveStatus(KEY_STATUS,status);
  }

  private void saveStatus(String key,PlaylistStatus status) {
    SharedPreferences prefs=getSharedPreferences(SHARED_PREFS,Context.MODE_PRIVATE);
    if(prefs!=null) {
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null) {
        editor.putString(key,status.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist,String filename) {
    // Used both by SAVE intents and after an expand, so it validates its own inputs and reports
    // failures itself.
    if(playlist==null||filename==null||"".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // A loader wrapping the playlist does the writing and replaces the reading loader in the
    // field, which onDestroy checks before cancelling.
    loader=new Playlist.PlaylistLoader(playlist);
    if(loader==null) {
      return;
    }
    try {
      loader.save(this,filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent=new Intent();
    intent.setAction(B_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(E_FILENAME,filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist expanded) {
    Intent intent=new Intent();
    intent.setAction(B_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist is made current before the broadcast is sent, so receivers that call
    // getCurrentPlaylist get the expanded one.
    _currentPlaylist=expanded;
    intent.putExtra(E_PLAYLIST_ID,expanded.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename,Playlist playlist) {
    Intent intent=new Intent();
    intent.setAction(B_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    _currentPlaylist=playlist;
    intent.putExtra(E_FILENAME,filename);
    intent.putExtra(E_PLAYLIST_ID,playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent=new Intent();
    intent.setAction(B_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The caller sets the status field just before this call, so it names the reason the playlist
    // was not loaded.
    intent.putExtra(E_STATUS,status.name());
    intent.putExtra(E_FILENAME,filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename,String playlistId) {
    Intent intent=new Intent();
    intent.setAction(B_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(E_STATUS,status.name());
    // The filename and playlist id are optional, so receivers must check whether each extra is
    // present.
    if(filename!=null) {
      intent.putExtra(E_FILENAME,filename);
    }
    if(playlistId!=null) {
      intent.putExtra(E_PLAYLIST_ID,playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
