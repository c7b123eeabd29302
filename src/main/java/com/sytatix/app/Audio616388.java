/*
 * Runs an Android screen that lists one fixed set of audio tracks, plays them through a bound
 * AudioService and manages their offline copies through AudioCacheService. The playlist is built
 * straight from resource arrays or, when it is expandable, comes from a playlist manager service
 * that loads, expands and saves it and answers with local broadcasts. PlaylistManagerReceiver
 * installs each delivered playlist, hands it to the audio service and redraws the list. Service
 * state flows back through AudioServiceReceiver and a once-per-second seek bar updater, and both
 * act only while the service holds a playlist that isSameAs this screen's. Shuffle and repeat
 * choices persist in shared preferences, and context-menu actions cover track info dialogs,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound behind a
 * two-step permission flow.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport and mode buttons, and receives row taps and per-row
 * context menu creation from PlaylistAdapter. refreshPlaylistView passes this instance to the
 * adapter in three argument positions when it first creates it.
 */
public class Audio616388
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{



  private static boolean sEnabled = true;
  /**
   * Static, so one checker instance serves every instance of this screen; isParentReachable asks
   * it with the value "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Holds the toolbar swatch background when onToolbarSwatchReady receives a value other than -1;
   * the music controls bar is painted with it.
   */
  private int controlsBackgroundColor;
  /**
   * Last text handed to setStatusText, kept even when the title view has not been found yet. It is
   * saved in the instance state, and updateSeekBar and the service receivers compare it with the
   * no_track string to decide whether to replace it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives the
   * unbind in onStop; nearly every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop; its result only triggers a redraw of the list.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; its scroll
   * view is read when saving state.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info text. It is reset to 0 for each new lookup and restored by a
   * post in onPrepareDialog, so a recreated dialog reopens at the same spot.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the content of the track info dialog. The stream, tag and saved-state
   * paths fill them, onPrepareDialog reads them, and an empty or null field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched, non-null from the context menu choice until a result or an
   * error clears it. It is saved in the instance state, so a recreated screen restarts the lookup
   * when dialog 3 is prepared again.
   */
  AudioItem trackInfoItem;
  /**
   * The running info lookup, kept so that cancelling the progress dialog or destroying the screen
   * can cancel it.
   */
  BackgroundTask trackInfoTask;
  /**
   * URI of the last stream whose status page failed with an HTTP or not-a-status-page error.
   * isNewHtml returns false for it, so reopening that stream's info skips the network and shows
   * empty metadata.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays describe a playlist that the playlist manager must expand.
   * It gates loading in onCreate, saving in onStop and reloading in onRestart, and survives
   * recreation.
   */
  private boolean playlistIsExpandable;
  /**
   * Requests playing track 0 once the playlist and the service are both ready. It is set only on a
   * fresh launch that did not come from a notification.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner request made before the options menu supplied the refresh item;
   * onCreateOptionsMenu starts the spinner when it sees this flag.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is on screen or about to be shown, and cleared by its OK button or by a
   * cancel. It is saved so a recreated screen knows the dialog was up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not resolved yet. onCreate looks it up once through AppUtils, and the share fallback
   * text uses it.
   */
  int appNameId = -1;
  /**
   * Ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
   * none. pendingTrackIndex holds the track, and both are reset to -1 together whenever a flow
   * ends.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int controlColor = 0xdfffffff;
  private int indicatorColor = 0xdfffffff;
  private boolean serviceBound = false;
  /**
   * Set while a bindService call is outstanding, so onStart does not bind twice; onStop clears it
   * only when the bind had completed.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  private boolean timeHidden = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here run on
   * the UI thread; the lookup callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
   * once by refreshPlaylistView or onServiceConnected, whichever first finds both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * Links this screen to AudioService. On connect it reconciles the two playlists. A matching
   * service list is adopted by the screen, an empty service is given the screen's list, and any
   * other list is left alone.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries the service by reference, so this can be null; the steps below check
      // audioService before use.
      audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist step, so the seek bar first reflects whatever the service already
      // holds. If the service is paused on our list, the time label also starts blinking again.
      updateSeekBar();
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's own instance means the current index, order and player state
            // seen by the list are the ones the service uses, and later changes made through
            // either side show in both.
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setPausedByUser(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no playlist or an empty one, so it takes this activity's list.
          // setPausedByUser(false) clears a pause by the user; setPlaylist starts no playback.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setPausedByUser(false);
        }
        // Auto-play that was requested before the service was bound runs here. An explicit track
        // from the launching intent wins over the first track, and both flags are cleared so it
        // happens only once. As in refreshPlaylistView, either starts only when the service is
        // stopped, or paused on a different playlist.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
        if (autoPlayTrack >= 0)
        {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          if (idle) {
            playTrack(0);
          }
          autoPlayFirstTrack = false;
        }
      }
      // Refreshed after connecting, since the mode getters can fall back to the service's values.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Links this screen to AudioCacheService. While cacheService is null, the code that needs it
   * either sends intents to that service instead or does nothing.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is opened first, and then the file named after this screen is passed
      // to mergeAndDelete, so the open cache is in place when that call runs.
      cacheService.openCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio616388_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheApi = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkController timeBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (timeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeHidden = !timeHidden;
      }
    }
  });
  /**
   * Polls the service once a second while it plays. Each run reposts itself only if isPlaying is
   * still true, so a pause or stop ends the chain and updateSeekBar starts it again.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position yet, so the label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share sentence for one track. The title gets the non-empty artist, album and year
   * in brackets, joined by commas in that order, and a remote item then adds its URI after a
   * space. A track without a title shares its URI alone. The result is always wrapped in the
   * listening_to format, even for a null item.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title Song with an empty artist, album Live and year 1999 takes the album
        // branch and gives Song (Live, 1999); with only a year it gives Song (1999).
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Example: a remote item titled Song (Live) with URI u becomes Song (Live) followed by a
        // space and u; a local item keeps the title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * First step of the ringtone flow, reached only after canWriteSettings has passed. The request
   * code and track are saved so onRequestPermissionsResult can finish after the storage prompt.
   * With storage permission already granted, the matching setRingtone runs at once and the pending
   * pair is cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the user has declined before, an explanation dialog comes first, and only its OK
      // button leads to the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any other button, or a cancel, drops the pending request.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Audio616388.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
              return;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult with this same code, which maps it to the
      // ringtone type.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Codes outside 1 to 3 do nothing here but still clear the pending pair.
    switch (requestCode)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as the
   * maximum age extra. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
   * PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver calls expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.sytatix.app.Audio616388.PlaylistManager.action.LOAD", null, this, Audio616388_PlaylistManager.class);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616388_playlist.json");
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The metadata is compared by reference with TrackMetadata2.empty(), so only null or that
   * instance takes the fallback branch. A non-empty description is placed under the title after a
   * blank line. The status reads online when online is non-zero.
   */
  private void fillStreamTrackInfo(AudioItem item, TrackMetadata2 metadata)
  {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata2.empty())
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Stream results carry no tag data, so these are emptied and onPrepareDialog hides the artist,
    // album and year sections.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Delivers stream info to the dialog. The lookup state is cleared at once, so a later save or
   * cancel does not treat the lookup as running, and the dialog work is posted to the UI-thread
   * handler.
   */
  private void showStreamTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dismisses and forgets the progress dialog, so the next info request gets a fresh one
          // from onCreateDialog.
          removeDialog(3);
          fillStreamTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary indicator color and SHUFFLE in the full
   * control color; an unexpected value falls back to the secondary look.
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder order)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (order)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.indicatorColor;
        break;
      case SHUFFLE:
        color = this.controlColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a playback order to this screen's playlist and to the one the service holds, then
   * updates the button, stores the choice and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.PlaybackOrder order, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playbackOrder = order;
      // When the service holds the same instance as this screen, it was already shuffled just
      // above and isSameOrder keeps it from being shuffled a second time; a different list with
      // another order gets its own shuffle.
      if (order == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(order);
    // The enum name is stored, and getSavedShuffleMode turns it back with valueOf, so renaming a
    // constant breaks restoring values stored earlier.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain icon in the secondary color, ONE_TRACK swaps in the repeat-one icon in the
   * control color, and ALL_TRACKS shows the plain icon in the control color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.indicatorColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.controlColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
        color = this.controlColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets repeat on the service and on this screen's playlist separately, since they can be
   * different objects, then stores REPEAT_MODE by enum name as the shuffle setting does.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener that tells them apart by which; a back press or an outside tap
   * goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while the service is playing this activity's playlist. Playback of
   * another playlist leaves the play button visible. Exactly one of the two fills the slot.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False with no bound cache service or an empty name; otherwise it checks the file at the path
   * the service reports.
   */
  private boolean isCachedFileExisting(String fileName)
  {
    return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any URI other than the last one that failed as a status page; null always gives
   * false.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  /**
   * Used where canWriteSettings is false. After the user confirms, the system write-settings page
   * for this app opens, and onActivityResult with code 50 resumes the flow at
   * setRingtoneWithPermission if the permission was granted there.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.sytatix.app"));
          startActivityForResult(intent, 50);
          return;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the track the service currently plays.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepareCompare();
        // If the service's playlist does not match ours, it is replaced only when it isSameAs the
        // new list. Otherwise the method returns without calling setPlaylist, and the service
        // keeps its own list.
        if (!currentPlaylist.matches(this.playlist))
        {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when it points at the item the service is actually
          // playing. Otherwise the playing item is looked up in the new list, first as an item and
          // then by URI.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              // Example: the service plays track X, which sits at index 5 of the new list; index
              // becomes 5 and the new list is set to it, so the playing entry keeps its place.
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that was not found stays -1 and is not applied, leaving the new list's own
          // current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied so that playlist.playerState, which saveListPosition stores, matches the service.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached unless the early return fired. When the service's list already matched this
      // screen's, the new list is handed over unchanged apart from playerState.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.errorCount = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One Toast is reused, so a new message replaces the shown one.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means taking the primary color of the toolbar theme; if that theme cannot be resolved,
   * controlColor keeps its previous value. The indicator color is the theme's secondary color
   * relative to controlColor, or controlColor itself without a theme, and every control view is
   * then tinted with one or the other.
   */
  private void setThemeColor(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
        this.controlColor = color;
      }
    }
    else
    {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.controlColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.controlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.controlColor);
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and a phone radio for TYPE_RINGTONE. Each failure shows a long toast. The work itself
   * is handed to SetRingtoneService.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.sytatix.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist's current index even when the adapter has no item there or no service is
   * bound. When both exist, the service gets this playlist, has its paused-by-user flag cleared,
   * and then receives an explicit play command with the index. If the activity is not bound yet,
   * the play intent is also used to bind, and the connection callback then refreshes the seek
   * bar.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.errorCount = 0;
      this.audioService.setPausedByUser(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.sytatix.app.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces setStatusText to look the title view up again on the next update.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  /**
   * Lower-casing the fixed word gives audio_event.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the three RingtoneManager types. Any other value throws IllegalArgumentException,
   * so callers must map request codes to types first.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * The text is stored even when no title view exists, so it can be restored or compared later.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four track resource arrays and save
   * it afterwards. The empty playlist built here shares the id, modes and class name of the normal
   * one and is handed over through the static setCurrentPlaylist. The spinner started at the end
   * stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.sytatix.app.Audio616388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616388_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio616388/playlist_3";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playbackOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio616388_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616388_track_files);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616388_track_titles);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616388_track_descriptions);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616388_track_types);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616388_playlist.json");
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Shows the current playlist, creating the adapter only the first time and later just handing it
   * the new list, then scrolls to the saved row. If the service is bound, pending auto-play runs
   * here; otherwise onServiceConnected handles it.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio616388));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if (this.playlist != null && this.audioService != null)
    {
      if (this.autoPlayTrack >= 0)
      {
        // Auto-play never interrupts playback of this list: it starts only on a stopped service or
        // on one paused on another playlist.
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        // After an explicit track, the first-track request is cleared as well by the step that
        // follows.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayFirstTrack) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      this.autoPlayFirstTrack = false;
    }
  }

  /**
   * The file name is fixed and not derived from this class, whereas the list position uses
   * getPreferences, which gives a file per activity.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.sytatix.app.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A stored mode wins. Because getSavedRepeatMode supplies OFF when nothing is stored, the
   * fallbacks to the playlist, the service and OFF are reached only when no preferences object is
   * returned. getShuffleMode follows the same order.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.PlaybackOrder getShuffleMode()
  {
    Playlist.PlaybackOrder order = getSavedShuffleMode();
    if (order == null)
    {
      if (this.playlist != null) {
        order = this.playlist.playbackOrder;
      } else if (this.audioService != null) {
        order = this.audioService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * valueOf throws IllegalArgumentException when the stored string names no constant.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.PlaybackOrder getSavedShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null ? Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
  }

  /**
   * Reads this activity's own preferences file; the default 0 opens the list at the top.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row and, when a playlist exists, its player state and current
   * index in the activity's own preferences. Only listIndex is read back in this class.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // No fully visible row is stored as 0, so the list reopens at the top.
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Used when the service reports Stopped; the total time and status are left to the caller.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True while the service holds this screen's logical playlist (one that isSameAs ours), whether
   * it is playing, paused or stopped. Seek input and service broadcasts are applied only then.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so no settings screen is
   * needed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE marks a device
   * without a phone, which hides the ringtone menu entry and makes setRingtone reject
   * TYPE_RINGTONE.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  private static boolean isExternalStorageMounted()
  {
    // Read-only or removed storage counts as unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shows the spinner in place of the refresh action when the menu item exists. Otherwise it
   * records the request, so onCreateOptionsMenu starts the spinner once the item is available.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }

  /**
   * Also clears the deferred request, so a menu built later shows no spinner.
   */
  private void stopRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenActionReady = false;
  }

  /**
   * Rebuilds the whole control bar from the service. The seek bar is looked up again on every
   * call, because onStop drops the reference. While the service holds our playlist, the bar is
   * enabled and the times and status are filled. Otherwise everything is reset to 0:00 and
   * no_track, and the blinking stops.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isCurrentPlaylistPlaying())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasMedia())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service text replaces the status only when no title view has been found yet, no
          // status is set, or the status is the no_track placeholder, so an error message set
          // earlier stays.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setStatusText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener is registered on each call; it reads audioService at event time.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // Only user drags are sent, and only while the service holds our list; the label
              // follows the thumb either way.
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setStatusText(getString(R.string.no_track));
      stopTimeBlink();
      // Redraws the rows after the controls are reset.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the playlist to the manager through its static slot and asks it to write the JSON file;
   * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.sytatix.app.Audio616388.PlaylistManager.action.SAVE", null, this, Audio616388_PlaylistManager.class);
    intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616388_playlist.json");
    Audio616388_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void stopTimeBlink()
  {
    if (this.timeBlinker != null && this.currentTimeView != null)
    {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative indexes, such as a row without an adapter position, are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry added uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
   * share, 6 track info) and its item id for the track index, and onContextItemSelected reads both
   * back. An invalid index adds nothing.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A device without a phone never offers the ringtone entry.
      if (this.ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareTrackEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio616388_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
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
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 comes back from the write-settings screen opened by requestWriteSettings. With the
   * permission now granted and a request pending, the flow moves on to the storage check; without
   * it the pending pair is dropped. The superclass still receives every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
          setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands this screen's playlist to the service and starts its
   * current track, or track 0 without a list. Pause and stop forward to the service. Prev and next
   * go to the service only while it holds our list; otherwise they move this list's current index
   * and redraw, so the next play starts from there.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.sytatix.app.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two orders, and the new mode also decides the toast text.
      if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
      {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the stored or
      // fallback mode.
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * The item id carries the track index and the group id the action. Groups 1 to 4 and 6 match
   * onCreateTrackContextMenu, and groups 11 to 19 cover downloads, playback and cache entries for
   * that track. An item id of -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Dialog 3 is the progress dialog, and preparing it starts the lookup for trackInfoItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneEnabled)
      {
        // Two permissions are checked in order: system write-settings access first, then storage
        // access inside setRingtoneWithPermission.
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, itemId);
          break;
        }
        requestWriteSettings(1, itemId);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, itemId);
          break;
        }
        requestWriteSettings(2, itemId);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, itemId);
          break;
        }
        requestWriteSettings(3, itemId);
      }
      break;
    case 4:
      if (this.shareTrackEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String shareText = getShareText(selected);
            // Falls back to the listening_to sentence with the app name when the share text is
            // empty.
            String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Downloads the track and plays it when done. The play intent names the track, the playlist
    // and a PendingIntent that loads the saved playlist, so the service has what it needs to play
    // the track later.
    case 11:
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        // Only cacheable, non-live items can be downloaded. Any other selection does nothing.
        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
        {
          // The play and load PendingIntents each get their own request code from
          // IdGenerator.nextId(), which keeps them distinct.
          int requestCode = IdGenerator.nextId();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.sytatix.app.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_MANAGER_PREFIX", Audio616388_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.sytatix.app.extra.TITLE", title);
          }
          Intent loadIntent = Audio616388_PlaylistManager.createLoadIntent(this, "Audio616388_playlist.json");
          playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            if (this.cacheService != null)
            {
              // With the cache service bound, the download starts through it directly, and the
              // play PendingIntent goes along for playback after the download.
              this.cacheService.startDownload(selected.uri, false, true, service);
            }
            else
            {
              // Without a bound cache service, the same request is sent to it as a DOWNLOAD intent
              // with auto-play on.
              Intent downloadIntent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.sytatix.app.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, without auto-play; it has the same bound and unbound paths as group 11.
    case 12:
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.sytatix.app.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.sytatix.app.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          this.cacheService.downloadFile(selected.uri);
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13:
      if (this.playlist != null && this.cacheService != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.cacheService.cancelDownload(selected.uri);
        }
      }
      break;
    // Both groups just play the chosen track.
    case 14:
    case 15:
      playTrack(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the chosen row is the current track of the list the service
    // holds; the error count and user-pause flag are cleared before the command is sent.
    case 16:
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.errorCount = 0;
        this.audioService.setPausedByUser(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.errorCount = 0;
        this.audioService.setPausedByUser(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restarts a track from the beginning. For the current track of our list in the service, the
    // service seeks to 0 and the cache value for its URI is set to 0 as well; for other tracks
    // only the cache value is reset. The rows are redrawn only when something changed.
    case 18:
      if (this.audioService != null && this.playlist != null)
      {
        boolean reset = false;
        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.errorCount = 0;
          this.audioService.setPausedByUser(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
          }
          reset = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
          reset = true;
        }
        if (reset)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
    case 19:
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.sytatix.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.sytatix.app.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            break;
          }
          this.cacheService.deleteItem(selected.uri);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Order matters here. The controls must be inflated before their listeners are set, the list
   * view and layout manager must exist before refreshPlaylistView, and the saved state is read
   * before deciding whether to load or build the playlist and how old a saved playlist may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio616388_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout instead of taking one from the
      // stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The result is used without a null check, so the layout must contain the recycler view.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppUtils.getAppNameId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // trackInfoPending marks an info dialog or lookup that was active before recreation;
      // together with showingTrackInfo it sets the saved playlist's maximum age to 0.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // Track index passed by the launcher, on a fresh launch only. -1 means none.
      if (savedInstanceState == null) {
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // A restored screen or a launch from the notification never auto-plays the first track.
    this.autoPlayFirstTrack = savedInstanceState == null && !fromNotification;
    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // delivers the playlist, and a running expansion gets the spinner.
    if (!Audio616388_PlaylistManager.isLoadingOrExpanding(this))
    {
      // A list that does not need expanding is built at once from the resource arrays with the
      // stored modes and shown, and playback then waits for the service.
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio616388_track_types, R.array.Audio616388_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // One day is passed as the maximum age of the saved playlist. 0 is passed instead when
        // the track info dialog was showing or being fetched before recreation.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio616388/playlist_3";
        builder.fromResources(this, R.array.Audio616388_track_files,
            R.array.Audio616388_track_titles, R.array.Audio616388_track_descriptions, R.array.Audio616388_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh launch both flags are set from the resource arrays; after recreation the
        // restored values stay.
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio616388_track_types, R.array.Audio616388_track_files);
      }
      if (Audio616388_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // The hardware volume keys change the playback volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded on every creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
    setThemeColor(-1);
  }

  /**
   * Managed dialogs: showDialog calls this once per id and onPrepareDialog on every show, and
   * removeDialog forgets a dialog so the next showDialog builds it again. Id 2 is the info dialog
   * and id 3 the progress dialog that drives the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling stops a running lookup and forgets dialog 3, so the next request builds a
          // fresh one.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Share is shown as an always-visible action when enabled and removed otherwise. The refresh
   * item is kept only when a refresh action is needed, and a spinner deferred by
   * startRefreshProgress starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        startRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * goto_current_track only shows a toast. Refresh saves the scroll row and expands the playlist
   * again. The shuffle entries return false after acting, so the superclass is still asked. Share
   * prefers the service's now-playing text and remote URI, then this list's current track, and
   * finally a sentence with the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Saved first, so refreshPlaylistView can scroll back to the row once the expanded list
      // arrives.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareText = "";
      // Example: now-playing text T and a remote current item with URI u give the listening_to
      // sentence for T, then a space and u.
      if (this.audioService != null && this.audioService.hasMedia())
      {
        String title = this.audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        shareText = getShareText(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : shareText;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll row every time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields each time it shows. Artist, album, year, stream
   * status and description each have a heading, a line and a text view that are shown together
   * when the text is non-empty and hidden together otherwise; an empty title shows the
   * track_has_no_title string.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog's text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Picks the lookup for dialog 3. Live streams query their status page with NetworkInfoTask
      // unless the URI failed before, assets are read by AssetInfoTask from the asset file
      // descriptor, and other tracks go to HttpInfoTask. Each success posts dialog 2 and removes
      // dialog 3.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            NetworkInfoTask shoutcastTask = new NetworkInfoTask(new NetworkInfoTask.TrackLoadListener()
            {
              @Override
              public void onMetadataLoaded(TrackMetadata2 metadata)
              {
                showStreamTrackInfo(item, metadata);
              }

              @Override
              public void onError(String uri, int code)
              {
                // Only these two codes mark the URI as bad, so after any other error the next
                // request tries the network again.
                if (code == NetworkInfoTask.ERROR_HTTP_STATUS || code == NetworkInfoTask.ERROR_NOT_STATUS_PAGE) {
                  lastBadHtml = uri;
                }
              }
            });
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
            return;
          }
          // A stream that failed before shows its info with the empty metadata, which
          // fillStreamTrackInfo treats as no metadata.
          showStreamTrackInfo(item, TrackMetadata2.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoListener tagCallback = new TrackInfoListener()
        {
          @Override
          public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
          {
            // Clears the lookup state before posting, so a state save in between does not restart
            // the lookup.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  // A missing tag title falls back to the playlist title.
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder music and URI a.mp3 open music/a.mp3; a null or empty folder opens
            // a.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened clears the lookup and dismisses the progress dialog
            // on the UI thread.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        HttpInfoTask remoteTask = new HttpInfoTask(tagCallback);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(item.uri);
        return;
      }
      // With no item to look up, the progress dialog is dismissed at once.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes the storage permission request from setRingtoneWithPermission. An empty grantResults,
   * which an interrupted request returns, counts as denied. The pending pair is cleared for every
   * code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, a returning screen refreshes from the manager. An EXPANDED status
   * triggers a new expansion and SAVED a reload with the one-day maximum age; other statuses do
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistIsExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio616388_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog and status state under the keys onCreate reads back. The dialog's scroll
   * offset is captured only while the dialog is shown; otherwise the last stored offset is
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to the audio service unless a bind is done or pending, registers the three local
   * receivers that are not registered yet, and updates the controls. onStop undoes these steps, so
   * each onStart repeats them.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;
      // The START action with player type 0 is used only for binding; the service instance arrives
      // in onServiceConnected.
      Intent intent = new Intent("com.sytatix.app.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sytatix.app.broadcast.STATE_CHANGED");
      filter.addAction("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.sytatix.app.broadcast.POSITION_CHANGED");
      filter.addAction("com.sytatix.app.broadcast.TRACK_CHANGED");
      filter.addAction("com.sytatix.app.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sytatix.app.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.sytatix.app.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sytatix.app.Audio616388.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // bindService completes later, but audioService is kept across onStop, so a restarted screen
    // can show the previous service's state here before the new connection arrives.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds and unregisters what onStart set up, and drops view references so later
   * updates look them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (this.playlistIsExpandable && !Audio616388_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshProgress();
    stopTimeBlink();
  }

  /**
   * A background of -1 means no swatch, so the bar keeps its color; the foreground goes to
   * setThemeColor, where -1 again means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    setThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.sytatix.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.sytatix.app.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Installs playlists delivered by the manager. LOADED and EXPANDED take the manager's current
   * playlist, apply the stored repeat and shuffle modes, sync it into the service and redraw;
   * LOADED also saves it and updates the seek bar. NOT_LOADED triggers an expansion, and ERROR
   * with ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is updated only when it exists and
        // has no list or holds one that isSameAs the old screen list.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder order = getShuffleMode();
        Playlist loadedPlaylist = Audio616388_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The stored modes override whatever modes the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder order = getShuffleMode();
        Playlist loadedPlaylist = Audio616388_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        stopRefreshProgress();
        return;
      }
      // Only the ERROR action reaches this body; SAVED needs no work.
      if (!"com.sytatix.app.Audio616388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.sytatix.app.Audio616388.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.sytatix.app.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf expects one of the PlaylistStatus names.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            stopRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Applies service broadcasts to the controls and ignores all of them while the service holds
   * another playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.sytatix.app.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.sytatix.app.extra.STATE");
        intent.getIntExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
        // Preparing and Playing show the pause button, Stopped and Paused the play button, and
        // only Paused blinks the time. Every state change also redraws the rows.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setStatusText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // Clears a real track title on stop but keeps the no_track placeholder.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setStatusText("");
          }
          break;
        case Playing:
          updateSeekBar();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Pushes position updates straight to the bar and label; a missing extra reads as 0.
      if ("com.sytatix.app.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.sytatix.app.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.sytatix.app.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0)
        {
          // Example: with the service Stopped and the status showing Song, the new text becomes
          // empty, so a stopped player shows no title. Empty or missing text shows no_track.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setStatusText(text);
        return;
      }
      if (!"com.sytatix.app.broadcast.TRACK_CHANGED".equals(action)
          && "com.sytatix.app.broadcast.ERROR".equals(action))
      {
        // Shows the service's error message in the title slot.
        String errorMessage = intent.getStringExtra("com.sytatix.app.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute; doInBackground and onPostExecute reach the screen's playlist,
     * services and list only through it.
     */
    Audio616388 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null)
      {
        boolean cacheAvailable = CachePrefs.isCacheAvailable();
        boolean backgroundDownload = CachePrefs.isBackgroundDownload();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // For another playlist the playing item is AudioItem.empty(), so item.matches finds no
          // playing row.
          AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingItem = item.matches(playingItem);
              if (activity.cacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A hasLocalFile item whose file is gone, or cache unavailable, loses its flag.
                // Any other DOWNLOADED item is flagged if its file exists and is otherwise reset
                // to NONE.
                if (cacheItem.hasLocalFile)
                {
                  if (!(cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued downloads resume only when background download is enabled and the item is
                // cacheable and not live. A PLAYING or STREAMING mark on anything but the current
                // item becomes STOPPED.
                if (backgroundDownload && status == CacheItem.Status.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isPlayingItem))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The playing row gets STREAMING or PLAYING while the service plays and PAUSED while
              // it is paused; any other state leaves the row unchanged.
              if (samePlaylist && isPlayingItem)
              {
                CacheItem.Status newStatus;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newStatus = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.Status.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the file checks run; PLAYING and STREAMING marks
          // are not touched.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.hasLocalFile)
                {
                  if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // The flag is returned boxed as a Boolean, and onPostExecute redraws only when it is true.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // Redraws only for a run that was not cancelled and changed something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
