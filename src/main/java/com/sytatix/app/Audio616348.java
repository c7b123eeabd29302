/*
 * Shows an audio playlist in a RecyclerView, binds to AudioService for playback and mirrors its
 * state in the seek bar, time labels, title and play/pause buttons. The playlist is built from
 * four resource arrays or, when expandable, loaded, expanded and saved by the playlist manager
 * service, whose replies arrive as local broadcasts. Fields such as playlist, audioService,
 * autoPlayTrack and the pending permission values are shared by the lifecycle callbacks, service
 * connections, receivers and dialogs. onCreate sets up views and the playlist, onStart binds and
 * registers receivers, onServiceConnected reconciles playlists and may auto-play once, and onStop
 * saves, unbinds and unregisters.
 */
package com.sytatix.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button, and it is also the item-click and
 * context-menu listener that the playlist adapter calls back, so row taps and long-press menus
 * both end up in methods of this class.
 */
public class Audio616348 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {



    /**
     * Walks the playlist in the background, reconciling each track's cache record with the files
     * on disk and with the player service's current track. The result is a Boolean telling whether
     * any record was rewritten, and onPostExecute uses it to decide whether the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Not set by the constructor; it must be assigned before execute, because every step of
         * doInBackground and onPostExecute reads through it.
         */
        Audio616348 owner;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // Becomes the task's result; it turns true as soon as any record is rewritten, and
            // stays false when the playlist or cache service is missing.
            boolean changed = false;
            // Both the playlist and the cache service are needed; with either missing no record is
            // checked and the task returns false.
            if(owner.playlist != null && owner.cacheService != null)
            {
                // Both cache settings are read once, so every item in this pass is judged against
                // the same values even if the settings change meanwhile.
                boolean cacheAvailable = CachePrefs.isCacheAvailable();
                boolean backgroundDownload = CachePrefs.isBackgroundDownload();
                // With a player service the pass also mirrors playback status into the cache
                // records; without one, the else branch only checks file presence.
                if(owner.audioService != null)
                {
                    // When the service holds a different playlist, currentTrack is
                    // AudioItem.empty(), so isCurPlaying is false for every item and no item is
                    // marked as playing or paused.
                    boolean playingTrack = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if(playingTrack)
                        currentTrack = owner.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked before each item, so cancelling from onStop stops the
                    // walk between items rather than mid-update.
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurPlaying = item.matches(currentTrack);
                        // Only tracks with a cache record are reconciled here; a track without one
                        // can still be given a playback status by the step that follows this
                        // block.
                        if(owner.cacheService.hasItem(uri))
                        {
                            CacheItem ci = owner.cacheService.getItem(uri);
                            // For a record flagged as having a local file, the flag is cleared
                            // when the file cannot be confirmed. Example: with the cache
                            // unavailable, exists is false even if the file is present, so the
                            // flag is cleared and changed becomes true.
                            if(ci.hasLocalFile)
                            {
                                boolean exists;
                                if(cacheAvailable && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                    exists = true;
                                else
                                    exists = false;
                                if(!exists)
                                {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(ci.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A DOWNLOADED record without the local-file flag is repaired
                                // either way: a present file sets the flag, a missing one drops
                                // the status back to NONE. Both outcomes count as a change.
                                boolean exists = false;
                                if(cacheAvailable && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                    exists = true;
                                if(exists)
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                changed = true;
                            }
                            // The decision below uses the status held in ci. A QUEUED track starts
                            // downloading only when background download is on, the item is
                            // cacheable and it is not a live stream.
                            CacheItem.Status status = ci.status;
                            if(backgroundDownload && status == CacheItem.Status.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                    owner.cacheService.downloadFile(item.uri);
                            } else
                            if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            {
                                // A track still recorded as PLAYING or STREAMING that is not the
                                // service's current item of this playlist is marked STOPPED, so at
                                // most the current track keeps a playing status.
                                if(!playingTrack || !isCurPlaying)
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while the service
                        // plays and PAUSED while it is paused; a stopped service leaves the record
                        // as it is and does not count as a change.
                        if(playingTrack && isCurPlaying)
                        {
                            if(owner.audioService.isPlaying())
                            {
                                if(owner.audioService.isStreaming())
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                changed = true;
                            } else
                            if(owner.audioService.isPaused())
                            {
                                owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a player service only file presence is reconciled. Tracks with no
                    // record, with the flag set and the file present, or with a status other than
                    // DOWNLOADED are skipped and do not mark a change.
                    int trackCount = owner.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(!owner.cacheService.hasItem(uri))
                            continue;
                        CacheItem ci = owner.cacheService.getItem(uri);
                        boolean exists = false;
                        if(ci.hasLocalFile)
                        {
                            if(cacheAvailable && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                exists = true;
                            if(exists)
                                continue;
                            // The flag was set but the file could not be confirmed, so it is
                            // cleared, and the change is counted after the branch.
                            owner.cacheService.setItemFlag(uri, false);
                        } else
                        {
                            if(ci.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if(cacheAvailable && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                exists = true;
                            if(exists)
                                owner.cacheService.setItemFlag(uri, true);
                            else
                                owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                }
            } else
            if(owner.playlist != null)
            {
                AudioCacheService audiocacheservice = owner.cacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean result = (Boolean)obj;
            // The list is redrawn only when something changed and the task was not cancelled, so a
            // cancelled pass never touches the views.
            if(!isCancelled() && result.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * In the int fields, -1 means none or not yet known. appNameId is filled in onCreate,
     * autoPlayTrack from the launch intent, and displayRotation from the display.
     */
    public Audio616348()
    {
        // -1 marks the app name id as unset; onCreate fills it only while it still holds -1.
        appNameId = -1;
        statusText = null;
        playlistExpandable = false;
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
        shouldAutoPlay = true;
        audioService = null;
        // Replaced in onStart from the podcast preferences before it is read.
        playerType = PlayerType.STREAM;
        cacheApi = null;
        cacheService = null;
        cacheBound = false;
        needRefreshAction = false;
        startProgressWhenReady = false;
        refreshMenuItem = null;
        showingTrackInfo = false;
        trackInfoView = null;
        pendingTrackItem = null;
        trackInfoTask = null;
        lastBadHtml = null;
        toast = null;
        // Both colours start equal; applyThemeColors replaces them in onCreate and again when the
        // toolbar swatch arrives.
        activeIconColor = 0xdfffffff;
        inactiveIconColor = 0xdfffffff;
        serviceBound = false;
        bindingInProgress = false;
        contextRingtoneEnabled = true;
        contextNotificationEnabled = true;
        contextAlarmEnabled = true;
        contextShareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // Created on the thread that constructs the activity, so its posts run there;
        // showTrackInfo and the track-info callbacks use it to reach that thread.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Receives the player service after bindService in onStart or playTrackAt. It takes the
        // service from the binder, refreshes the controls, resumes blinking for a paused playlist
        // of this screen, reconciles the two playlists, and may start auto-play once.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The service comes from the binder's serviceRef; the null checks below cover the
                // case where get() yields nothing.
                audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                updateControls();
                // A service paused on this playlist makes the current-time label blink again after
                // the screen comes back.
                if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                    blinker.start();
                if(playlist != null && audioService != null)
                {
                    // A non-empty service playlist that is the same logical playlist replaces the
                    // activity's copy, so both share one instance with its index and order; an
                    // empty or missing one receives the activity's playlist instead. A different
                    // non-empty playlist leaves both as they are.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // errorCount and the paused-by-user flag are reset whenever the
                            // activity hands a playlist to the service, here and in playTrackAt
                            // and onClick.
                            audioService.errorCount = 0;
                            audioService.setPausedByUser(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setPausedByUser(false);
                    }
                    // An explicit AutoPlayTrack from the launch intent wins over the default
                    // first-track auto-play. Both are cleared, so auto-play happens at most once.
                    // As in refreshList, either starts only when the service is stopped, or paused
                    // on a different playlist.
                    // playTrackAt reads recyclerView, which onCreate sets before onStart binds.
                    boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
                    if(autoPlayTrack >= 0)
                    {
                        if(idle)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else
                    if(shouldAutoPlay)
                    {
                        if(idle)
                            playTrackAt(0);
                        shouldAutoPlay = false;
                    }
                }
                // Indicators are redrawn last, after the playlist may have been replaced by the
                // service's instance.
                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the bound flag is cleared; audioService keeps its reference until
                // onDestroy.
                serviceBound = false;
            }
        };
        // Receives the cache service: it opens the shared cache file first, then passes this
        // screen's own cache file name to mergeAndDelete.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                cacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.openCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio616348_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                // cacheApi is cleared along with the flag; cacheService keeps its reference.
                cacheApi = null;
            }
        };
        // Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the label's space, so the controls do not shift while it blinks.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run()
            {
                // Before the label has been looked up there is nothing to blink.
                if(currentTimeView == null)
                    return;
                TextView textview;
                int visibility;
                if(blinkVisible)
                {
                    textview = currentTimeView;
                    visibility = View.VISIBLE;
                } else
                {
                    textview = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textview.setVisibility(visibility);
                // Toggled after every tick, so successive ticks alternate between showing and
                // hiding the label.
                blinkVisible = !blinkVisible;
            }
        });
        // Runs once a second while the service plays: it copies the position into the bar and
        // label, then reposts itself only if the service is still playing. Once playback stops the
        // loop ends, and updateControls starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar == null)
                    return;
                int position = audioService.getPosition();
                // -1 means the position is not known; the label then shows 0:00.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Builds share text for one track. With a title, album, artist and year are added in
     * parentheses in that order, comma-separated. Example: title Song, album A and artist B give
     * Song (A, B). A remote item also gets a space and its uri. With no title the uri is used
     * alone. The text always goes through the listening_to string, even when it is empty.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String title = "";
        if(item != null)
        {
            String trackName = item.title;
            if(trackName != null && trackName.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if(hasAlbum || hasArtist || hasYear)
                {
                    trackName = (new StringBuilder()).append(trackName).append(" (").toString();
                    if(hasAlbum)
                    {
                        trackName = (new StringBuilder()).append(trackName).append(album).toString();
                        if(hasArtist)
                            trackName = (new StringBuilder()).append(trackName).append(", ").append(artist).toString();
                        if(hasYear)
                            trackName = (new StringBuilder()).append(trackName).append(", ").append(year).toString();
                    } else
                    if(hasArtist)
                    {
                        trackName = (new StringBuilder()).append(trackName).append(artist).toString();
                        if(hasYear)
                            trackName = (new StringBuilder()).append(trackName).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        trackName = (new StringBuilder()).append(trackName).append(year).toString();
                    trackName = (new StringBuilder()).append(trackName).append(")").toString();
                }
                // Reached only with a non-empty title, so the space is always added before the
                // uri.
                if(item.isRemote())
                {
                    if(trackName.length() > 0)
                        trackName = (new StringBuilder()).append(trackName).append(" ").toString();
                    trackName = (new StringBuilder()).append(trackName).append(item.uri).toString();
                }
                title = trackName;
            } else
            {
                // Without a title the album, artist and year are not used; only the uri can
                // appear, and a null item or empty uri leaves the text empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio616348_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second step of the ringtone flow, entered after write-settings access exists. The request
     * code and index are stored first, so the rationale dialog and onRequestPermissionsResult can
     * recover them. With storage permission already granted, codes 1, 2 and 3 go straight to
     * startSetRingtone as ringtone, notification and alarm, and both pending values are cleared.
     */
    private void requestPermissionThenSet(int requestCode, final int trackIndex)
    {
        pendingPermRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the explanation dialog comes first and only
            // its positive button sends the request; otherwise the request goes out at once.
            // Either way the answer arrives in onRequestPermissionsResult.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button sends the request and keeps the pending values for
                        // the result. The negative button, and any other value, clear both.
                        switch(which)
                        {
                        default:
                            pendingPermRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE: 
                            ActivityCompat.requestPermissions(Audio616348.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermRequestCode);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingPermRequestCode = -1;
                            break;
                        }
                        pendingTrackIndex = -1;
                    }

                }
, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
);
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            // Nothing is cleared on this path, because the permission result still needs the
            // pending index.
            return;
        }
        // Any other request code does nothing, but the pending values are still cleared below.
        switch(requestCode)
        {
        case 1:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the current playlist: the adapter is created on first use and later only given the new
     * playlist. After restoring the saved scroll position it runs the same one-shot auto-play as
     * onServiceConnected, which needs both a playlist and a service.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // The activity is passed three times, since it implements both adapter listener
            // interfaces besides being the context.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616348);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if(playlist == null || audioService == null)
            return;
        boolean needStart;
        // An explicit track from the launch intent takes precedence and is consumed here. Example:
        // service stopped and autoPlayTrack 2, so track 2 plays; service paused on this same
        // playlist, so needStart is false and nothing starts.
        if(autoPlayTrack >= 0)
        {
            needStart = false;
            if(!playlist.isSameAs(audioService.getPlaylist()))
                needStart = true;
            // && binds tighter than ||, so a stopped service is enough on its own, while a paused
            // one also needs a different playlist.
            if(audioService.isStopped() || audioService.isPaused() && needStart)
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
        } else
        {
            // Once auto-play is used up, reloading the list never starts playback again.
            if(!shouldAutoPlay)
                return;
            needStart = false;
            if(!playlist.isSameAs(audioService.getPlaylist()))
                needStart = true;
            if(audioService.isStopped() || audioService.isPaused() && needStart)
                playTrackAt(0);
        }
        shouldAutoPlay = false;
    }

    /**
     * Exactly one of play and pause is shown, and GONE lets the visible one take the slot.
     * Pause shows only when the argument is true and the service holds this playlist; callers pass
     * whether the service is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingThis;
        if(playing && isServicePlayingPlaylist())
            isPlayingThis = true;
        else
            isPlayingThis = false;
        // The button is looked up lazily, so this works even if onCreate could not find it yet.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(isPlayingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(isPlayingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Resolves the repeat mode in priority order: saved preference, then the playlist, then the
     * service, then OFF. loadSavedRepeatMode defaults to OFF whenever the preferences exist, so
     * the later sources are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode == null)
            if(playlist != null)
                mode = playlist.repeatMode;
            else
            if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * True while the service holds this screen's logical playlist, whether playing, paused or
     * stopped. False with no service or no playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        if(audioService == null || playlist == null)
            return false;
        else
            return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a uri that has not just failed with a bad status page. Only the last such uri is
     * remembered, so a different failing station replaces it and the first one is tried again.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL. The saved
     * value is non-null whenever the preferences exist.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder shuffleMode = loadSavedShuffleMode();
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.playbackOrder;
            else
            if(audioService != null)
                shuffleMode = audioService.getPlaybackOrder();
            else
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * First step of the ringtone flow on devices where this app may not write system settings. The
     * pending code and index are stored before the dialog, because its positive button leaves the
     * app for the system settings screen and onActivityResult resumes from these fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // The positive button keeps both pending values for onActivityResult; the negative
                // button clears both, as does any other value.
                switch(which)
                {
                default:
                    pendingPermRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE: 
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri targets this app's entry on the system write-settings
                    // screen; request code 50 is what onActivityResult checks for.
                    intent.setData(Uri.parse("package:com.sytatix.app"));
                    startActivityForResult(intent, 50);
                    return;
                }

                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingPermRequestCode = -1;
                    break;
                }
                pendingTrackIndex = -1;
            }

        }
, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
);
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier devices always report
     * true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage makes startSetRingtone show
     * its no-storage toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * PHONE_TYPE_NONE means there is no telephony radio. A missing TelephonyManager counts as
     * a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in this order: mounted storage, a playlist, a valid index, not a live stream,
     * and for ringtones a phone. Each failure shows a long toast and returns. ringtoneType must be
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because the error paths pass it to
     * getRingtoneTypeName.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        item = null;
        if(playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            // The item, the playlist folder and the ringtone type go to SetRingtoneService as
            // extras, and its answer comes back as the RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.sytatix.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
            return;
        }
    }

    /**
     * Only the three RingtoneManager types are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch(ringtoneType)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());

        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        }
        return getString(nameId);
    }

    /**
     * An absent key yields SEQUENTIAL, so the result is null only without preferences. A stored
     * name that is not a PlaybackOrder constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaybackOrder loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder result = null;
        if(prefs != null)
        {
            result = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in the inactive colour; SHUFFLE keeps
     * the current drawable and tints it active. With both colours equal, the two states look the
     * same.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle == null)
            return;
        // A null order throws here, but both callers pass a resolved mode.
        switch(order)
        {
        case SEQUENTIAL: 
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE: 
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Same rules as loadSavedShuffleMode: OFF when the key is absent, null only without
     * preferences, and an unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if(prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat == null)
            return;
        switch(mode)
        {
        case OFF: 
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK: 
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS: 
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Brings the player controls in line with the service. The seek bar is looked up on every
     * call, because onStop clears it. While the service holds this playlist the bar is enabled and
     * filled from the service; otherwise every control is reset to the no-track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;
        if(audioService != null && isServicePlayingPlaylist())
        {
            seekBar.setEnabled(true);
            // Without loaded media the bar stays enabled at 0 and the labels are left as they are.
            if(audioService.hasMedia())
            {
                // The bar's range is the track duration, in the same units that getPosition
                // reports.
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached yet or
                // the title still shows the no-track text. playTrackAt clears the cached view for
                // this reason.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                String current = null;
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    current = TimeFormatter.format(position);
                } else
                {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);
                // Like the position, a duration of -1 means unknown and shows as 0:00.
                int duration = audioService.getDuration();
                String total = null;
                if(duration != -1)
                    total = TimeFormatter.format(duration);
                else
                    total = "0:00";
                setTotalTime(total);
                // Starts the self-reposting progress loop; a paused or preparing service leaves it
                // stopped.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags act, and they seek the service
            // only while it still holds this playlist; the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if(!fromUser || audioService == null)
                        return;
                    boolean playingThis = isServicePlayingPlaylist();
                    if(playingThis)
                        audioService.seekTo(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // Here recyclerView must already exist, which onCreate ensures before onStart calls this.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The label is forced visible after stopping, so it is never left hidden in the middle of a
     * blink.
     */
    private void stopBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Used when the service stops: the bar returns to 0 and the label to 0:00, while the total
     * time is kept.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time)
    {
        // Lazy lookup; onStop does not clear this view, so it is found once.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText keeps the latest title even when the view is missing; it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts a track from this screen. The playlist's current index is set first, then the item is
     * fetched through the adapter; recyclerView must be set. If no item comes back, nothing is
     * sent. The service receives the playlist and a play intent with TRACK_INDEX, and without a
     * bound service that same intent is used to bind.
     */
    private void playTrackAt(int itemIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(itemIndex);
        if(item == null)
            return;
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPausedByUser(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateControls take the service's
            // now-playing text as the title.
            trackTitleView = null;
            if(!serviceBound)
            {
                // bindingInProgress keeps onStart from issuing a second bind.
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    /**
     * Called when the network metadata for a live stream is ready. The pending item and task are
     * cleared at once; the dialog work is posted to the handler so it runs on the activity's
     * thread. The progress dialog is removed, the stream's status text is built, and the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        pendingTrackItem = null;
        trackInfoTask = null;
        if(handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public final void run()
            {
                removeDialog(3);
                String desc;
                // metadata is compared by reference with TrackMetadata2.empty(); only other
                // objects are read for listener counts and bitrate.
                if(metadata != null && metadata != TrackMetadata2.empty())
                {
                    String newline = System.getProperty("line.separator");
                    // A non-empty description goes under the title after a blank line.
                    if(metadata.getDescription().length() > 0)
                        trackInfoTitle = (new StringBuilder()).append(item.title).append(newline).append(newline).append(metadata.getDescription()).toString();
                    else
                        trackInfoTitle = item.title;
                    // A nonzero online value counts as online.
                    desc = (new StringBuilder()).append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
                } else
                {
                    trackInfoTitle = item.title;
                    desc = "";
                }
                trackInfoShoutcast = desc;
                // Streams have no artist, album or year, so these are blanked and onPrepareDialog
                // hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A freshly opened dialog starts at the top of its scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The
     * template goes through the static setCurrentPlaylist before startService so the service can read it.
     * It carries the same id as the playlist built in onCreate, along with the saved modes.
     * SAVE_AFTER_EXPANDING makes the manager save the result to Audio616348_playlist.json. The
     * answer arrives as the PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.sytatix.app.Audio616348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616348_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio616348/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio616348_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616348_track_files);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616348_track_titles);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616348_track_descriptions);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616348_track_types);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616348_playlist.json");
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A named file, holding REPEAT_MODE and PLAYLIST_MODE; the scroll state uses getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.sytatix.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to write the current playlist to the same JSON file the load action reads.
     * As with expansion, the playlist is handed over through the static slot before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.sytatix.app.Audio616348.PlaylistManager.action.SAVE", null, this, Audio616348_PlaylistManager.class);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616348_playlist.json");
        Audio616348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The saved row index defaults to 0, the top of the list.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences customPrefs = getPreferences(Context.MODE_PRIVATE);
        if(customPrefs == null)
            return;
        int position = customPrefs.getInt("listIndex", 0);
        if(layoutManager != null)
            layoutManager.scrollToPosition(position);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist, in this activity's private preferences.
     */
    private void saveScrollPosition()
    {
        if(layoutManager == null)
        {
            return;
        } else
        {
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences customPrefs = getPreferences(Context.MODE_PRIVATE);
            if(customPrefs == null)
                return;
            SharedPreferences.Editor editor = customPrefs.edit();
            if(editor == null)
                return;
            editor.putInt("listIndex", position);
            if(playlist != null)
            {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            editor.commit();
            return;
        }
    }

    /**
     * If the options menu is not built yet, the spinner is remembered in startProgressWhenReady
     * and onCreateOptionsMenu applies it later; that flag also survives recreation through the
     * saved state.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Clears both the spinner and the deferred request, so a later menu build does not start it
     * again.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the saved preference. A toast appears only for a non-empty message, so menu choices, which
     * pass null, are silent while the repeat button announces its new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a playback order to both playlists and saves it. Turning shuffle on reshuffles the
     * activity's playlist, and the service's is reshuffled only if its order then differs.
     * Example: after onServiceConnected adopted the service's instance, both references point to
     * one list, isSameOrder is true, and it is shuffled only once.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message)
    {
        if(playlist != null)
        {
            playlist.playbackOrder = playbackOrder;
            if(playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = playbackOrder;
            if(playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (playlist == null ? true : !servicePlaylist.isSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated clicks update a single message
     * instead of queueing several.
     */
    private void showToast(String message)
    {
        if(message == null || message.length() <= 0)
            return;
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge on to it. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.sytatix.app.Audio616348.PlaylistManager.action.LOAD", null, this, Audio616348_PlaylistManager.class);
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616348_playlist.json");
        intent.putExtra("com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepareCompare();
            // If the service's playlist matches the activity's old one, no index is carried over.
            // If it is a different logical playlist, the method returns and the service keeps it.
            // Otherwise the service's current index is used when it still points at the current
            // item; else the item is searched in the new playlist, first by item and then by uri.
            if(!servicePlaylist.matches(playlist))
            {
                if(!servicePlaylist.isSameAs(newPlaylist))
                    return;
                int index = servicePlaylist.getCurrentIndex();
                // Example: service index -1 and current item with uri U; the new playlist has an
                // item with uri U at 5 that is not the same item, so indexOf gives -1 and
                // indexOfUri gives 5.
                if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if(index == -1)
                            index = newPlaylist.indexOfUri(current.uri);
                    } else
                    {
                        index = -1;
                    }
                }
                if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes over the service's playback state before the handover.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * -1 derives the active colour from the toolbar theme's primary colour, keeping the previous
     * value if no toolbar theme resolves; any other value is used as it is. The inactive colour
     * starts equal to it and becomes the theme's secondary colour only when a toolbar theme
     * exists. Transport controls and texts get the active colour; shuffle and repeat get the
     * inactive one until updateIndicators retints them by mode.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                Context themed = ThemeUtils.wrapTheme(this, toolbarTheme);
                activeIconColor = ThemeUtils.getPrimaryColor(themed);
            }
        } else
        {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            Context themed = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getSecondaryColor(themed, activeIconColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if(icon != null)
        {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if(icon != null)
        {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if(icon != null)
        {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if(icon != null)
        {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(icon != null)
        {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if(icon != null)
        {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
    {
        // -1 means no toolbar color, and the controls keep their background.
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if(llControls != null)
            {
                llControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 come from requestPermissionThenSet. A grant continues with the stored track
     * index; a denial or an empty result array, as when the request is interrupted, does nothing.
     * The pending values are cleared for every code afterwards. A stored index of -1 fails the
     * isValidIndex check in startSetRingtone and ends in its error toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the system write-settings screen. The outcome is read from
     * canWriteSettings rather than resultCode; a grant moves on to the storage permission step
     * with the stored code and index, and a refusal drops them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingPermRequestCode != -1 && pendingTrackIndex != -1)
                    requestPermissionThenSet(pendingPermRequestCode, pendingTrackIndex);
            } else
            {
                pendingPermRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be ready before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio616348_activity_title);
        // The controls stub is inflated before any button lookup. View.NO_ID leaves the inflated
        // root's own id in place.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null)
                musicControls.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain this view; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. appNameId is the resource id of the app's name (0 if none); it is later
        // passed to AppUtils.getAppName for the share fallbacks.
        if(appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);
        boolean isRestoringActivity = false;
        if(savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState, including LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                isRestoringActivity = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if(startIntent != null)
        {
            // AutoPlayTrack is read only on a fresh launch, so recreating the activity after
            // rotation does not replay it.
            if(savedInstanceState == null)
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: opened from the notification with no AutoPlayTrack, autoPlayTrack is -1 and
        // shouldAutoPlay false, so nothing auto-plays; an explicit AutoPlayTrack is still
        // honoured, because that check comes first.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // asynchronously, and any other is built here from the resource arrays and shown at once.
        if(!Audio616348_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616348_track_types, R.array.Audio616348_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // While the track-info dialog was showing or being fetched, 0 is passed instead.
                long maxAge = showingTrackInfo || isRestoringActivity ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else
            {
                // Same id as the template built in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio616348/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio616348_track_files, R.array.Audio616348_track_titles, R.array.Audio616348_track_descriptions, R.array.Audio616348_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                Playlist pl = trackBuilder.build();
                playlist = pl;
                // The playlist is shown at once; auto-play waits for the service, since
                // refreshList returns early without one.
                refreshList();
            }
        } else
        {
            // While the manager is busy the saved flags are kept after recreation; only a fresh
            // launch recomputes them.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio616348_track_types, R.array.Audio616348_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio616348_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives one of the Surface rotation constants.
        Display display = wm.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Theme colours are applied once here; onToolbarSwatchReady applies them again with the
        // swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while the info loads. The
     * info view is kept in trackInfoView, because onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so a recreated activity does not reopen
                    // the dialog.
                    showingTrackInfo = false;
                }

            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }
).create();
            break;

        case 3:
            ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running fetch and removes the dialog, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }


            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info dialog: each of the five sections is shown with its text or hidden with
     * GONE when the text is empty, and the saved scroll offset is restored. Id 3 starts the fetch
     * for pendingTrackItem: NetworkInfoTask for live streams, AssetInfoTask for assets and
     * HttpInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Without the flag or the inflated view there is nothing to fill.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(tv != null)
            {
                String title = null;
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                tv.setText(title);
            }
            View vHeading = trackInfoView.findViewById(R.id.artist_heading);
            View vLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.VISIBLE);
                if(vLine != null)
                    vLine.setVisibility(View.VISIBLE);
                if(tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.GONE);
                if(vLine != null)
                    vLine.setVisibility(View.GONE);
                if(tv != null)
                    tv.setVisibility(View.GONE);
            }
            vHeading = trackInfoView.findViewById(R.id.album_heading);
            vLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.VISIBLE);
                if(vLine != null)
                    vLine.setVisibility(View.VISIBLE);
                if(tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.GONE);
                if(vLine != null)
                    vLine.setVisibility(View.GONE);
                if(tv != null)
                    tv.setVisibility(View.GONE);
            }
            vHeading = trackInfoView.findViewById(R.id.year_heading);
            vLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.VISIBLE);
                if(vLine != null)
                    vLine.setVisibility(View.VISIBLE);
                if(tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.GONE);
                if(vLine != null)
                    vLine.setVisibility(View.GONE);
                if(tv != null)
                    tv.setVisibility(View.GONE);
            }
            vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            vLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.VISIBLE);
                if(vLine != null)
                    vLine.setVisibility(View.VISIBLE);
                if(tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.GONE);
                if(vLine != null)
                    vLine.setVisibility(View.GONE);
                if(tv != null)
                    tv.setVisibility(View.GONE);
            }
            vHeading = trackInfoView.findViewById(R.id.description_heading);
            vLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.VISIBLE);
                if(vLine != null)
                    vLine.setVisibility(View.VISIBLE);
                if(tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog's layout pass; scrolling
                    // before layout would have no content height.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null)
                        scroll.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if(vHeading != null)
                    vHeading.setVisibility(View.GONE);
                if(vLine != null)
                    vLine.setVisibility(View.GONE);
                if(tv != null)
                    tv.setVisibility(View.GONE);
            }
        } else
        if(id == 3)
        {
            final AudioItem ai = pendingTrackItem;
            // With no item to fetch, removal of the progress dialog is posted, so it happens after
            // this prepare call returns.
            if(ai == null)
            {
                if(handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }

                    });
                return;
            }
            if(ai.type.isLiveStream())
            {
                // A stream uri that last failed with a bad status page is not fetched again; the
                // dialog opens straight away with empty metadata.
                if(isNewHtml(ai.uri))
                {
                    pendingTrackItem = ai;
                    NetworkInfoTask.TrackLoadListener listener = new NetworkInfoTask.TrackLoadListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata2 metadata)
                        {
                            showTrackInfo(ai, metadata);
                        }

                        /**
                         * uri is kept as lastBadHtml only for these two codes; other codes are dropped.
                         */
                        @Override
                        public void onError(String uri, int code)
                        {
                            // Other error codes leave lastBadHtml unchanged, so that stream is
                            // tried again next time.
                            if(code == NetworkInfoTask.ERROR_HTTP_STATUS || code == NetworkInfoTask.ERROR_NOT_STATUS_PAGE)
                                lastBadHtml = uri;
                        }
                    };
                    NetworkInfoTask task = new NetworkInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(ai.uri);
                } else
                {
                    showTrackInfo(ai, TrackMetadata2.empty());
                }
                return;
            }
            pendingTrackItem = ai;
            // Shared by the asset and HTTP tasks. It clears the pending state at once and posts
            // the dialog update to the handler.
            TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if(handler == null)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            // An empty or missing title from the file falls back to the item's own
                            // title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = ai.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            };
            if(ai.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;
                try
                {
                    String fileName = ai.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets live under the playlist folder when it is set. Example: folder music
                    // and uri a.mp3 open music/a.mp3.
                    if(folder != null && !"".equals(folder))
                        fileName = (new StringBuilder()).append(folder).append("/").append(fileName).toString();
                    task.execute(getAssets().openFd(fileName));
                }
                catch(IOException e)
                {
                    // A missing or unreadable asset ends the fetch: the dialog is removed and a
                    // toast names the track.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if(handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                showToast(getString(R.string.getting_track_info_error, ai.title));
                            }
                        });
                }
                return;
            }
            HttpInfoTask httptask = new HttpInfoTask(listener);
            trackInfoTask = httptask;
            httptask.execute(ai.uri);
        }
    }

    /**
     * The refresh item is kept only when a refresh action is needed,
     * and its reference is what the spinner methods act on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // A deferred spinner request from showRefreshProgress is applied now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the current modes; any order other than SEQUENTIAL
     * counts as shuffle on, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if(miShuffle != null)
        {
            SubMenu smShuffle = miShuffle.getSubMenu();
            if(smShuffle != null)
            {
                MenuItem miShuffleOption = smShuffle.findItem(getShuffleMode() != Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if(miShuffleOption != null)
                {
                    miShuffleOption.setChecked(true);
                }
            }
        }
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if(miRepeat != null)
        {
            SubMenu smRepeat = miRepeat.getSubMenu();
            if(smRepeat != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch(mode)
                {
                default:
                    break;

                case ONE_TRACK:
                    repeatOptionId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatOptionId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem miRepeatOption = smRepeat.findItem(repeatOptionId);
                if(miRepeatOption != null)
                {
                    miRepeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Share builds the text from
     * the service's now-playing text, skipping the no-track placeholder, plus the uri for a remote
     * item; without media it uses the playlist's current item, and as a last resort the app name.
     * The shuffle choices leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        handled = false;
        switch(item.getItemId())
        {
        case R.id.refresh:
        {
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.share:
        {
            String title = "";
            if(audioService != null && audioService.hasMedia())
            {
                String serviceTitle = audioService.getNowPlayingText();
                if(serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, serviceTitle);
                AudioItem ai = audioService.getCurrentItem();
                if(ai != null && ai.isRemote())
                {
                    if(title.length() > 0)
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    title = (new StringBuilder()).append(title).append(ai.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                String trackTitle = buildTrackTitle(playlist.getCurrentItem());
                title = trackTitle;
            }
            if(title.length() == 0)
                title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat choices count as handled only when a playlist exists; without one they
            // fall through to the base class.
            if(playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        }
        if(!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The item id carries the track index and the group id carries the action, as added in
     * onCreateTrackContextMenu. An id of -1 is not a track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemIndex = item.getItemId();
        if(itemIndex == -1)
            return super.onContextItemSelected(item);
        // Groups 1 to 3 run the permission flow: write-settings access first, then storage, then
        // startSetRingtone. Group 4 shares, 6 shows track info, 11 and 12 download, 13 cancels, 14
        // and 15 play, 16 to 18 pause, stop and rewind, and 19 deletes a cached file.
        switch(item.getGroupId())
        {
        case 1:
            if(contextRingtoneEnabled)
                if(canWriteSettings())
                    requestPermissionThenSet(1, itemIndex);
                else
                    requestWriteSettingsPermission(1, itemIndex);
            break;

        case 2:
            if(contextNotificationEnabled)
                if(canWriteSettings())
                    requestPermissionThenSet(2, itemIndex);
                else
                    requestWriteSettingsPermission(2, itemIndex);
            break;

        case 3:
            if(contextAlarmEnabled)
                if(canWriteSettings())
                    requestPermissionThenSet(3, itemIndex);
                else
                    requestWriteSettingsPermission(3, itemIndex);
            break;

        case 4:
            Intent sendIntent = null;
            if(contextShareEnabled)
            {
                int errorMessageId = 0;
                if(playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemIndex);
                    if(ai != null)
                    {
                        String title = buildTrackTitle(ai);
                        if(title.length() == 0)
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else
                    {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                } else
                {
                    errorMessageId = R.string.error_no_playlist;
                }
                if(sendIntent != null)
                    startActivity(sendIntent);
                else
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem ai = playlist.getItem(itemIndex);
                if(ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                {
                    Intent downloadIntent = null;
                    if(cacheService == null)
                    {
                        // With no bound cache service the download is sent as an intent, with
                        // auto-play off; with one it is called directly.
                        downloadIntent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sytatix.app.extra.FROM_URI", ai.uri);
                        downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY", false);
                    } else
                    {
                        cacheService.downloadFile(ai.uri);
                    }
                    if(downloadIntent != null)
                        startService(downloadIntent);
                }
            }
            break;

        case 13:
            // Cancelling needs a bound cache service; without one the choice does nothing.
            if(playlist != null && cacheService != null)
            {
                AudioItem ai = playlist.getItem(itemIndex);
                if(ai != null)
                    cacheService.cancelDownload(ai.uri);
            }
            break;

        case 16:
            if(audioService != null && playlist != null)
            {
                boolean serviceHasTrack = false;
                // Pause, stop and rewind act on the service only when this row is the current
                // track of the service's playlist.
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    serviceHasTrack = true;
                if(serviceHasTrack)
                {
                    audioService.errorCount = 0;
                    audioService.setPausedByUser(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case 17:
            if(audioService != null && playlist != null)
            {
                boolean serviceHasTrack = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    serviceHasTrack = true;
                if(serviceHasTrack)
                {
                    audioService.errorCount = 0;
                    audioService.setPausedByUser(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean serviceRewound = false;
                boolean serviceHasTrack = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    serviceHasTrack = true;
                if(serviceHasTrack)
                {
                    audioService.errorCount = 0;
                    audioService.setPausedByUser(false);
                    audioService.seekTo(0);
                    // Rewinding also resets the track's stored cache value to 0; a track that is
                    // not playing is rewound through that value alone when a cache service is
                    // bound.
                    if(cacheService != null)
                        cacheService.setItemValue(playlist.getUri(itemIndex), 0);
                    serviceRewound = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemValue(playlist.getUri(itemIndex), 0);
                    serviceRewound = true;
                }
                if(serviceRewound)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 14:
        case 15:
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem ai = playlist.getItem(itemIndex);
                if(ai != null)
                {
                    // The item is stored before showDialog(3), because onPrepareDialog reads it to
                    // start the fetch.
                    pendingTrackItem = ai;
                    showDialog(3);
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem ai = playlist.getItem(itemIndex);
                if(ai != null)
                {
                    Intent deleteCacheIntent = null;
                    if(cacheService == null)
                    {
                        deleteCacheIntent = new Intent("com.sytatix.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteCacheIntent.putExtra("com.sytatix.app.extra.FROM_URI", ai.uri);
                    } else
                    {
                        cacheService.deleteItem(ai.uri);
                    }
                    if(deleteCacheIntent != null)
                        startService(deleteCacheIntent);
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem ai = playlist.getItem(itemIndex);
                if(ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                {
                    // Separate ids from IdGenerator keep the play and load PendingIntents apart;
                    // PendingIntents with the same request code and equal intents would otherwise
                    // be merged.
                    int requestCode = IdGenerator.nextId();
                    String title = ai.title;
                    // The play intent names this track, the playlist id and the manager's action
                    // prefix, and carries a pending load intent for the saved playlist file. The
                    // cache service receives it along with the download request.
                    Intent autoPlayIntent = new Intent("com.sytatix.app.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", itemIndex);
                    autoPlayIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                        autoPlayIntent.putExtra("com.sytatix.app.extra.PLAYLIST_ID", playlist.id);
                    autoPlayIntent.putExtra("com.sytatix.app.extra.PLAYLIST_MANAGER_PREFIX", Audio616348_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        autoPlayIntent.putExtra("com.sytatix.app.extra.TITLE", title);
                    Intent playlistLoadIntent = Audio616348_PlaylistManager.createLoadIntent(this, "Audio616348_playlist.json");
                    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                    autoPlayIntent.putExtra("com.sytatix.app.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if(pendingIntent != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.startDownload(ai.uri, false, true, pendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.sytatix.app.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels any track-info fetch still running and drops the references to the pending item and
     * the service.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again, which also saves through
     * SAVE_AFTER_EXPANDING, and a SAVED status reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio616348_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves what onCreate reads back. The info dialog's scroll offset is taken from the live view
     * only while the dialog shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position each time the screen is left, and resets the flag that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds to the player service with the START action, and registers each of the three receivers
     * if not already registered; onStop unregisters and clears them, so every start registers them
     * again. The controls are refreshed last.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Read on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress prevents a second bind while the first is still pending.
        if(!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent startIntent = new Intent("com.sytatix.app.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here, as in the play and auto-play intents.
            startIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytatix.app.broadcast.STATE_CHANGED");
            filter.addAction("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytatix.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytatix.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytatix.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytatix.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytatix.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytatix.app.Audio616348.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds from the player service and
     * unregisters all receivers. The cached seek bar and title views are cleared so the next start
     * looks them up again, and the spinner and blinking are stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is written out as the activity goes to the background, unless a
        // save or an expansion is already running.
        if(playlistExpandable && !Audio616348_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is paired with the bind only once it has connected; both flags are reset so
        // onStart binds again.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopBlink();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 when there is
     * no playlist. Prev and next go to the service only while it holds this playlist; otherwise
     * they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;
        int id = v.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if(playlist != null)
                    currentIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            if(isServicePlayingPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            if(isServicePlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            Playlist.PlaybackOrder shuffle = getShuffleMode();
            if(shuffle == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                shuffle = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else
            {
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            Playlist.RepeatMode onMode = null;
            Playlist.RepeatMode curRepeat = getRepeatMode();
            switch(curRepeat)
            {
            case OFF: 
            {
                onMode = Playlist.RepeatMode.ONE_TRACK;
                String message = getString(R.string.repeating_current_song);
                setRepeatMode(onMode, message);
                break;
            }

            case ONE_TRACK: 
            {
                onMode = Playlist.RepeatMode.ALL_TRACKS;
                String message = getString(R.string.repeating_all_songs);
                setRepeatMode(onMode, message);
                break;
            }

            case ALL_TRACKS: 
            {
                onMode = Playlist.RepeatMode.OFF;
                String message = getString(R.string.repeat_is_off);
                setRepeatMode(onMode, message);
                break;
            }

            default:
                break;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // A negative index means no row was hit.
        if(itemIndex < 0)
            return;
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with the action as group id and the row index as
     * item id, which onContextItemSelected decodes. The ringtone entry appears only on devices
     * with a phone radio, and the track-info entry only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        if(playlist == null || !playlist.isValidIndex(itemIndex))
            return;
        AudioItem ai = playlist.getItem(itemIndex);
        if(ai != null)
        {
            contextMenu.setHeaderTitle(ai.title);
            contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(contextRingtoneEnabled && isPhone())
            contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        if(contextNotificationEnabled)
            contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        if(contextAlarmEnabled)
            contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if(contextShareEnabled)
            contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.sytatix.app.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.sytatix.app.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the
     * activity's one, takes the saved repeat and shuffle modes, is reconciled with the service and
     * shown. NOT_LOADED starts an expansion instead, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean followPlaylist = true;
            if("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // followPlaylist stays true only with a service that has no playlist or the same
                // logical playlist, so audioService is non-null wherever it is used below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    followPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loaded = Audio616348_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    // The saved modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // The loaded playlist is written back right away; the expanded branch skips
                    // this step, because expandPlaylist already asked the manager to save.
                    savePlaylist();
                    if(followPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // A service paused on this playlist makes the time label blink again.
                    if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
                return;
            }
            if("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    followPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist expanded = Audio616348_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if(followPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                hideRefreshProgress();
                return;
            }
            // SAVED needs no action; only ERROR is inspected.
            if(!"com.sytatix.app.Audio616348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.sytatix.app.Audio616348.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.sytatix.app.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The status must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch(managerStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls, but only while the service holds
     * this playlist. Preparing shows the title and resets the time, Stopped resets the bar and
     * blanks the title, Playing refreshes everything, and Paused shows the play button and starts
     * blinking. The list is redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isServicePlayingPlaylist())
                return;
            if("com.sytatix.app.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.sytatix.app.extra.STATE");
                intent.getIntExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked on stop unless it already shows the no-track text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.sytatix.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position comes with the broadcast, so no call to the service is needed.
                    int position = intent.getIntExtra("com.sytatix.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.sytatix.app.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is blanked while the
                // service is stopped and a title other than no-track is showing, so a stopped
                // service does not bring back an old title.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if(!"com.sytatix.app.broadcast.TRACK_CHANGED".equals(action) && "com.sytatix.app.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; TRACK_CHANGED is not acted on.
                String errorMessage = intent.getStringExtra("com.sytatix.app.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private static boolean firstStart = true;
    /**
     * Shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, filled in onCreate and used for the share fallback text.
     */
    int appNameId;
    /**
     * Last title given to setTrackTitle, kept across recreation.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist is loaded and expanded by the manager instead of built from resources;
     * onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Request code of the ringtone flow in progress, or -1; kept while the dialog, system settings
     * screen or permission prompt is open.
     */
    private int pendingPermRequestCode;
    /**
     * Track index for that flow, or -1; cleared together with the request code.
     */
    private int pendingTrackIndex;
    /**
     * One-shot default auto-play of the first track; cleared once auto-play is handled.
     */
    private boolean shouldAutoPlay;
    /**
     * May be the same instance as the service's playlist after onServiceConnected adopts it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean retainingConfig;
    /**
     * Set in onCreate and used unchecked by the list refresh paths.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType;
    private AudioCacheApi cacheApi;
    /**
     * Whether the menu keeps the refresh item; saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item, or null when the menu has none; the spinner methods act only through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog should be shown; both close paths of the dialog clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The info dialog's text fields, filled by the fetch callbacks and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored by a post after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null on restore marks a fetch in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Volatile, so a write from the fetch task's error callback on another thread is seen by the
     * read in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Looked up again by updateControls and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared by playTrackAt and onStop so that updateControls takes the service's title again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    /**
     * Colour for transport controls and for active indicators.
     */
    private int activeIconColor;
    /**
     * Colour for inactive indicators; equal to the active colour unless the toolbar theme gives a
     * secondary one.
     */
    private int inactiveIconColor;
    /**
     * True from service connection until disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * Set when a bind is issued, so onStart does not bind a second time; onStop resets it.
     */
    private boolean bindingInProgress;
    /**
     * The five switches below decide which menu entries exist; the constructor turns all of them
     * on.
     */
    private boolean contextRingtoneEnabled;
    private boolean contextNotificationEnabled;
    private boolean contextAlarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service, or null; several context actions send intents instead when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private BlinkController blinker;
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Display rotation read in onCreate, or -1 if the display was unavailable.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack, or -1; consumed by the first auto-play
     * check.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Toolbar colour from the swatch, also used as the background of the controls.
     */
    private int toolbarColor;
}
