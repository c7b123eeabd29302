/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to a bound AudioService as startService
 * intents. Playback news comes back two ways: local broadcasts (state, position, now-playing text,
 * errors) and the service binding, which hands over or adopts the playlist and may start an
 * auto-play. Repeat and shuffle modes live in shared preferences and are copied into both the
 * local playlist and the service's copy. Per-row context menu actions set ringtones after a
 * settings and storage permission chain, share text, fetch track metadata behind progress and info
 * dialogs, and drive the audio cache service. Receivers and the audio binding are created in
 * onStart and released in onStop, so the fields they fill are only current between those two
 * calls.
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
 * Acts as both the row click listener and the row context-menu listener of PlaylistAdapter;
 * refreshList passes this activity for both roles when it creates the adapter.
 */
public class Audio616332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{



	private static boolean sInitialized = true;
	/**
	 * Static, so one checker serves every instance of the screen; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// The name of the shared preferences file that stores the playback modes
	private static final String SHARED_PREFS = "com.sytatix.app.AudioActivity";
	// The names of the playback mode shared preferences keys
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The stored key text is "PLAYLIST_MODE" although it holds a PlaybackOrder name. Changing the
	 * string would orphan saved values, and loadShuffleMode would then fall back to SEQUENTIAL.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	// The name of the player state shared preferences key
	private static final String KEY_PLAYER_STATE = "playerState";
	// The name of the shared preferences key that stores the current track in the playlist
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	// The name of the list index shared preferences key
	private static final String KEY_LIST_INDEX = "listIndex";

	// The character that separates details from each other
	private static final String DETAIL_SEPARATOR = " ";
	// The characters that surround a list of details
	private static final String DETAIL_OPENER = "(";
	private static final String DETAIL_CLOSER = ")";
	// The character that separates items within a detail
	private static final String ITEM_SEPARATOR = ", ";

	/**
	 * The screen's own playlist. onServiceConnected can swap it for the service's instance of the
	 * same playlist, and PlaylistManagerReceiver swaps in loaded or expanded lists. While it is
	 * null, most controls show an error toast or do nothing.
	 */
	private Playlist playlist;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Set only by onToolbarSwatchReady when it receives a background color other than -1; that
	 * color is also painted on the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * autoPlayPending asks for track 0 on a fresh launch, and autoPlayTrack (-1 for none) names a
	 * specific track from the AutoPlayTrack extra, which wins over it. Both are consumed by
	 * whichever of refreshList or onServiceConnected first runs with both a playlist and a service
	 * present.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// The resource id of the app's name (0 if none)
	int appNameId = -1;

	// The permission request waiting for an answer and the list index it applies to (-1 if none)
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Goes true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retaining;
	/**
	 * A single Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * primaryColor tints active controls and secondaryColor tints inactive indicators. Both start
	 * at this fixed value until applyThemeColors replaces them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback. bindPending stops onStart or playTrack from
	 * binding a second time while a bind is still in flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These five flags gate the ringtone, notification, alarm and share context items and the
	 * toolbar share action. Each check reads them again, so changing one takes effect on the next
	 * menu.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * True while the track info dialog (id 2) should be showing. It is saved across recreation so
	 * onCreate can load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private TextView titleView;
	/**
	 * Mirrors the text put in the title view, so updateSeekBar and the receivers can compare it
	 * with the no_track string without reading the view.
	 */
	private String statusText;
	/**
	 * Created with the activity, so it posts to the main thread's looper. Task callbacks use it to
	 * do dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * playlistExpandable marks a playlist built by the playlist manager service instead of
	 * directly from resources. refreshNeeded keeps the refresh menu item. All three are saved in
	 * onSaveInstanceState.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Null whenever the refresh item was removed from the menu; showRefreshProgress and
	 * hideRefreshProgress then only update progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	// The list of items in the playlist and the layout manager
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can refill it on each show and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. It is set before showDialog(3), cleared when
	 * results arrive or the fetch is cancelled, and saved as "GettingTrackInfo" so a recreated
	 * screen resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last live stream whose status page fetch failed with an HTTP-status or
	 * not-a-status-page error. isNewHtml skips a fetch for that uri. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	// The background task that retrieves track metadata
	BackgroundTask metadataTask;
	// Controllers for the play and pause ImageButtons
	private ImageButton playButton;
	private ImageButton pauseButton;
	// The seek bar
	private SeekBar seekBar;
	// Controllers for the current and total time TextViews
	private TextView currentTimeView;
	private TextView totalTimeView;
	// Used for syncing the cache with the playlist
	private CacheSyncTask syncTask;
	// The audio player service
	private AudioService audioService;
	/**
	 * Filled in by cacheServiceConnection. When it is null, the cache actions in
	 * onContextItemSelected fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	// The interface through which the audio cache service is used
	private AudioCacheApi cacheApi;
	// Set to true when the audio cache service is bound
	private boolean cacheBound;

	/**
	 * In-process broadcast manager. All three receivers are registered and unregistered through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Binding handshake with AudioService. On connect it reconciles playlists, decides any pending
	 * auto-play and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The later null checks cover a null result from serviceRef.get(), which leaves the
			// screen without a service even though serviceBound is true.
			audioService = (AudioService)((AudioServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist handover below. If the service does not yet hold this
			// screen's list, the controls show the reset state until a later broadcast or refresh.
			updateSeekBar();
			// A paused service on this playlist starts the blinking time label, the same cue the
			// STATE_CHANGED receiver gives.
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// There are three cases. An empty service takes this screen's list. The same
				// logical playlist makes this screen adopt the service's instance, so the adapter
				// shows the service's current index and state. A different playlist is left in
				// place, and auto-play then only fires if that service is stopped or paused.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPausedByUser(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's copy of the same playlist
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setPausedByUser(false);
					// Update the list
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A specific track from the launching intent takes precedence over the generic
				// auto-play of track 0. As in refreshList, either starts only when the service is
				// stopped, or paused on a different playlist. Both flags are cleared after use so
				// the auto-play fires only once per launch.
				boolean idle = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
				if (autoPlayTrack >= 0)
				{
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (idle)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators read getShuffleMode and getRepeatMode, where stored preferences win over
			// the service's or playlist's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps pointing at the old object until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Wired to the audio cache service binder. cacheBound and audioCacheService are what
			// the cache actions and CacheSyncTask test.
			audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is opened first, and only then is the per-screen file name
			// passed to mergeAndDelete, so the shared cache exists before that call runs.
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio616332_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	// Shows or hides the currentTimeView based on a timer.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick toggles the time label. blinkState starts false, so the first tick
				// hides the label and the second shows it. stopBlinking forces it visible at the
				// end.
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Must start false so that blinking begins with the label disappearing, which makes the paused
	 * state noticeable at once.
	 */
	private boolean blinkState = false;

	/**
	 * Polls the service once a second to move the seek bar and time label while the track plays.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				// A position of -1 means the service has no position to report; the label then
				// shows "0:00".
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				// It re-posts itself only while playing, so polling stops by itself on pause or
				// stop. updateSeekBar and the Playing state broadcast start it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Gets the listening to text for the given AudioItem.
	 *
	 * @param item An AudioItem descriptor, may be null
	 * @return The formatted "listening to" text
	 */
	private String getListeningText(AudioItem item)
	{
		// With a null item this stays empty, and the result is the listening_to string formatted
		// with "".
		String listeningTo = "";
		if (item != null)
		{
			listeningTo = item.title;
			if (listeningTo != null && listeningTo.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The details block is only added when at least one of artist, album or year is
				// non-empty. Items inside it are joined with ", " in artist, album, year order.
				if (hasArtist || hasAlbum || hasYear)
				{
					// Example: title "Song", no artist, album "LP", year "2001" gives "Song (LP,
					// 2001)". With only artist "A" it gives "Song (A)".
					listeningTo += (DETAIL_SEPARATOR + DETAIL_OPENER);
					if (hasArtist)
					{
						listeningTo += artist;
						if (hasAlbum)
						{
							listeningTo += (ITEM_SEPARATOR + album);
						}
						if (hasYear)
						{
							listeningTo += (ITEM_SEPARATOR + year);
						}
					}
					else
					{
						if (hasAlbum)
						{
							listeningTo += album;
							if (hasYear)
							{
								listeningTo += (ITEM_SEPARATOR + year);
							}
						}
						else
						{
							if (hasYear)
							{
								listeningTo += year;
							}
						}
					}
					listeningTo += DETAIL_CLOSER;
				}
				// Remote items also get their uri after a space, for example "Song (A) http-uri".
				// Items without a title skip this step, because their uri is already the whole
				// text.
				if (item.isRemote())
				{
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += item.uri;
				}
			}
			else
			{
				// Without a title, the uri alone is used and no artist, album or year details are
				// added; a null or empty uri becomes "".
				listeningTo = item.uri;
				if (listeningTo == null || listeningTo.length() == 0)
				{
					listeningTo = "";
				}
			}
		}
		// Every path is formatted through the listening_to string resource, so callers get the
		// framing text even when the inner text is empty.
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
	 * code, and trackIndex is the list position. They are kept in pendingPermissionRequest and
	 * pendingTrackIndex so onRequestPermissionsResult and onActivityResult can finish the job.
	 * Every exit path without a result resets both to -1.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		// There are three paths. If storage write permission is missing and a rationale is due, a
		// confirm dialog runs first. If it is missing without a rationale, the system request is
		// made directly. If it is already granted, the ringtone is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field, not the parameter, because the click arrives
								// later. The field still holds requestCode unless a newer request
								// replaced it in between.
								ActivityCompat.requestPermissions(Audio616332.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult under the same code (1, 2 or
				// 3), which then uses pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
			// code sets nothing but still clears the pending pair below.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
		// milliseconds. onCreate passes 86,400,000 (one day), or 0 when track info was showing;
		// onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.sytatix.app.Audio616332.PlaylistManager.action.LOAD", null, this,
			Audio616332_PlaylistManager.class);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616332_playlist.json");
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// Fetch state is cleared before posting, so a cancel on the progress dialog after this
		// point finds no task to cancel.
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Posting through the handler moves the dialog work to the main thread, whichever
			// thread the metadata listener called from.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, so the two never overlap.
					removeDialog(3);
					String trackDescription;
					String shoutcastInfo;
					// Compared by reference with the empty() instance. That instance, like a null
					// result, yields the title alone and no stream status text.
					if (metadata != null && metadata != TrackMetadata2.empty())
					{
						String newLine = System.getProperty("line.separator");
						String metadataDescription = metadata.getDescription();
						if (metadataDescription.length() > 0)
							trackDescription = item.title + newLine + newLine + metadataDescription;
						else
							trackDescription = item.title;
						// A non-zero online field selects the online status line. The listener
						// counts, peak, maximum and bitrate follow, one per line, joined with the
						// platform line separator.
						shoutcastInfo = getString((metadata.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackDescription = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = trackDescription;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared, so onPrepareDialog hides those rows for
					// stream metadata.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE keeps the current drawable and only applies the primary tint. SEQUENTIAL and
			// any other order reset the icon and use the secondary tint. A null order throws
			// NullPointerException at the switch.
			switch (playbackOrder)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastString)
	{
		if (playlist != null)
		{
			// Shuffling happens only when switching to SHUFFLE. Switching back to SEQUENTIAL just
			// changes the order flag on each list.
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
			{
				// The service's copy is reshuffled only if its order differs from the freshly
				// shuffled local list, or if there is no local list. When both are the same
				// object, isSameOrder should hold and no second shuffle happens.
				if (playlist != null ? !serviceList.isSameOrder(playlist) : true)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(playbackOrder);
		// commit writes synchronously, so getShuffleMode reads the new value at once, for example
		// from onPrepareOptionsMenu.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored, and loadShuffleMode parses it back with valueOf.
				// Renaming a PlaybackOrder constant would make a stored value throw on load.
				editor.putString(KEY_SHUFFLE_MODE, playbackOrder.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// OFF shows the plain repeat icon with the secondary tint. ONE_TRACK switches to the
			// repeat-one icon. ALL_TRACKS uses the plain icon. Both active modes use the primary
			// tint.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		// The service receives the mode through its setter while the local playlist field is set
		// directly; both copies must change, or the next track chosen by the service would ignore
		// the new mode.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument. Back or
		// outside touches go to onCancelListener instead, so callers reset their state in both
		// places.
		android.support.v7.app.AlertDialog dialog =
			new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing only counts while the service holds this screen's playlist. Exactly one of the
		// play and pause buttons ends up visible, whichever are found in the layout.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String path)
	{
		// Short-circuit order means a missing cache service or an empty name returns false without
		// touching the file system. getFilePath turns the cache's file name into a path.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for null and for the uri already recorded as bad.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and above when the app may not write system settings. The positive button
	 * opens the system screen with request code 50. onActivityResult then re-enters
	 * requestRingtonePermission with the stored request code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open directly on this app's
						// write-settings toggle.
						intent.setData(Uri.parse("package:com.sytatix.app"));
						// Request code 50 is matched in onActivityResult, which checks the grant
						// again instead of trusting the result code.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created lazily with empty text and refilled on each call, so a new
			// message replaces a visible one.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void applyThemeColors(int color)
	{
		// -1 means derive the color from the toolbar theme. If the theme attribute is missing,
		// primaryColor keeps its previous value. onCreate passes -1, and onToolbarSwatchReady
		// passes the swatch text color.
		if (color == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				Context themeContext = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
				color = ThemeUtils.getPrimaryColor(themeContext);
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		// secondaryColor defaults to primaryColor. It is only derived separately when a toolbar
		// theme exists to compute it from.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			Context themeContext = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	private void setAsRingtone(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index and item, not a live
		// stream, and a phone present for ringtones. Each failure shows its own toast. The actual
		// work is done by SetRingtoneService.
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					// Live streams have no file to install, so all three ringtone types are
					// refused for them.
					if (item.type.isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_ITEM", item);
						// The playlist folder travels with the item so the service can locate the
						// track's source.
						intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytatix.app.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void playTrack(int index)
	{
		// The current index is set even when the item lookup below fails, so the list highlight
		// can move without playback starting.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist; with no adapter, or a position it
		// does not know, nothing is sent.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// The service receives this playlist before the play intent, so TRACK_INDEX is read
			// against the right list. errorCount and the paused-by-user flag are reset for the new
			// start.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPausedByUser(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sytatix.app.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes setTrackTitle find it again, in case the layout was
			// replaced.
			titleView = null;
			// If the service is not bound yet, the same play intent is used for binding; the
			// connection callback then refreshes the seek bar instead of this call.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		int typeResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setAsRingtone are accepted;
				// anything else throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view is found, so later comparisons with
		// no_track still see the latest text.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void expandPlaylist()
	{
		// Sends EXPAND to the playlist manager service, which rebuilds the playlist from the
		// resource arrays. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
		// either one hides the spinner.
		Intent intent = new Intent("com.sytatix.app.Audio616332.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio616332_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio616332/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The empty playlist built here carries the id, source, modes and class name. It is
		// published through the static setter before the intent, so the service finds it when it
		// handles EXPAND.
		Audio616332_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616332_track_files);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616332_track_titles);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio616332_track_descriptions);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616332_track_types);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616332_playlist.json");
		// Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner on the refresh item, or defers it through progressWhenReady if the
		// menu is not built yet.
		showRefreshProgress();
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap in the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio616332));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll position is restored after the data is in place; before that, the saved index
		// could exceed the item count.
		restoreListPosition();

		// Same auto-play rule as onServiceConnected: start only if the service is stopped, or
		// paused on a different playlist. If the service is not bound yet, the flags stay set for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Stored preferences win. Because loadRepeatMode falls back to OFF when the key is
		// missing, the playlist and service fallbacks below only run when getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.PlaybackOrder getShuffleMode()
	{
		// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default. The playlist and
		// service fallbacks only run when preferences are unavailable.
		Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
		if (playbackOrder == null)
		{
			if (playlist != null)
				playbackOrder = playlist.playbackOrder;
			else if (audioService != null)
				playbackOrder = audioService.getPlaybackOrder();
			else
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return playbackOrder;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			return Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name()));
		}
		else
			return null;
	}

	private Playlist.PlaybackOrder loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleMode = prefs.getString(KEY_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
			return Playlist.PlaybackOrder.valueOf(shuffleMode);
		}
		else
			return null;
	}

	private void restoreListPosition()
	{
		// Uses the activity-private preferences file from getPreferences, not SHARED_PREFS, so the
		// list position is kept separately from the playback modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Records the first fully visible row, not the first partly visible one, so restoring
			// scrolls to a row the user could fully see.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible, 0 is stored and the list reopens at the top.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						// Player state and current index are written to the same activity
						// preferences together with the list index, in a single commit.
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True while the service holds this screen's logical playlist, whether playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}


	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 (M) there is no user-granted write-settings permission, so writing counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}


	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
		// reports a device without telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	private void showRefreshProgress()
	{
		// If the refresh item already exists the spinner is shown at once. Otherwise
		// progressWhenReady stays true until onCreateOptionsMenu can apply it.
		boolean pending = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each time, because onStop clears the cached reference. The seek bar is
	 * enabled only when the service holds this activity's playlist. Otherwise every control is
	 * reset to "0:00", no_track and a steady time.
	 */
	private void updateSeekBar()
	{
		// Re-finds the seek bar on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasMedia())
				{
					// The bar's maximum is the service duration, so progress values from
					// getPosition and POSITION_CHANGED share the same scale.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown, so an error
					// message or a newer broadcast text is not overwritten.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeString;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						timeString = TimeFormatter.format(totalTime);
					else
						timeString = "0:00";
					setTotalTime(timeString);
					// Starts the once-a-second progress polling; progressRunnable stops re-posting
					// itself once playback ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
					seekBar.setProgress(0);
				// A new listener is installed on each call. Only changes made by the user seek;
				// progress set by code is ignored through the fromUser flag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Seeking is sent only while the service still holds this playlist,
							// but the time label follows the thumb either way.
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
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
			}
			else
			{
				// Reset state for a service that is missing or busy with another playlist:
				// disabled bar, play button, "0:00" times, the no_track title and a steady label.
				// The list is redrawn so no row stays marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// Publishes the playlist through the static setter first, so the manager service saves
		// this exact object to the JSON file.
		Intent intent = new Intent("com.sytatix.app.Audio616332.PlaylistManager.action.SAVE", null, this,
			Audio616332_PlaylistManager.class);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616332_playlist.json");
		Audio616332_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		// Ends with the label visible whatever the last blink tick left. With no label found yet,
		// the blinker is left as it is.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The menu item id is the row position and the group id is the action, which
		// onContextItemSelected decodes. Invalid positions produce no menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is also hidden on devices without telephony, matching the check
			// inside setAsRingtone.
			if (showRingtoneItem && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio616332_activity_title);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// The system screen's result code is not trusted. Permission is checked again, and
				// a refusal clears the pending pair.
				if (canWriteSettings())
				{
					// On success, storage permission is requested next for the stored type and
					// row, continuing the chain started from the context menu.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					// Play hands this playlist to the service first and resets errorCount. It does
					// not reset the paused-by-user flag, unlike playTrack.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						Intent intent =
							new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						// Without a playlist the play intent asks for track 0. Otherwise it
						// resumes at the playlist's current index.
						int currentTrack = 0;
						if (playlist != null)
							currentTrack = playlist.getCurrentIndex();
						intent.putExtra("com.sytatix.app.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent =
							new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				// If the service holds this list, the service moves to the previous track.
				// Otherwise only the local index moves back and the list is redrawn, with no
				// playback started.
				case R.id.prev:
					if (isCurrentPlaylistPlaying())
					{
						Intent intent =
							new Intent(audioService.getPrevAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				// Mirrors prev. A manual advance on an idle list only moves the highlight and does
				// not start a track.
				case R.id.next:
					if (isCurrentPlaylistPlaying())
					{
						Intent intent =
							new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than on
				// the indicator's look.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
						setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();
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
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		// The item id carries the list position and the group id selects the action. See
		// onCreateTrackContextMenu, which adds groups 1 to 4 and 6. Unknown groups go straight to
		// super.
		int index = menuItem.getItemId();
		if (index != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				// Groups 1 to 3 first make sure the app may write system settings. If not, they go
				// through the settings screen, then on to the storage permission, and finally to
				// setAsRingtone.
				case 1:
					if (showRingtoneItem)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					// Handled is reported even when the item is switched off by its show flag, so
					// super never sees these groups.
					handled = true;
					break;

				case 2:
					if (showNotificationItem)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					handled = true;
					break;

				case 3:
					if (showAlarmItem)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					handled = true;
					break;

				// Shares the same text that getListeningText builds for the row, as a plain-text
				// ACTION_SEND.
				case 4:
					if (showShareItem)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String listeningTo = getListeningText(item);
								// An empty text falls back to the app name formatted with
								// listening_to.
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					handled = true;
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							pendingItem = item;
							showDialog(3);
						}
					}
					handled = true;
					break;

				// Downloads the track through the cache and, once done, lets the wrapped play
				// intent start it.
				case 11:
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							// Fresh request codes from IdGenerator stop PendingIntent.getService
							// from returning an earlier matching intent. With flags 0, such a
							// reused intent would keep an earlier request's track index and
							// extras.
							int requestId = IdGenerator.nextId();
							int flags = 0;
							Playlist currentPlaylist = this.playlist;
							String title = item.title;
							// Play the track automatically once it has finished downloading
							Intent playIntent = new Intent("com.sytatix.app.audio.action.PLAY", null, this,
								AudioService.class);
							playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_MANAGER_PREFIX",
								Audio616332_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.sytatix.app.extra.TITLE", title);
							Intent playlistIntent = Audio616332_PlaylistManager.createLoadIntent(this,
								"Audio616332_playlist.json");
							// The pending load intent rides inside the play intent, so the
							// playlist JSON can be loaded again before playback if needed.
							PendingIntent pendingLoadIntent =
								PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, flags);
							playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, flags);
							if (pendingIntent != null)
							{
								// When the cache service is bound it is called directly. Otherwise
								// a DOWNLOAD intent carries the same uri with AUTOPLAY true and
								// the pending play intent.
								if (audioCacheService != null)
								{
									String fromUri = item.uri;
									audioCacheService.startDownload(fromUri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
									intent.putExtra("com.sytatix.app.extra.AUTOPLAY", true);
									intent.putExtra("com.sytatix.app.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					handled = true;
					break;

				// Same download as group 11 but without any play intent. The unbound path sets
				// AUTOPLAY to false.
				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							// If the cache service is bound, tell it to download the file
							if (audioCacheService != null)
							{
								String fromUri = item.uri;
								audioCacheService.downloadFile(fromUri);
							}
							else
							{
								// The service is not bound, so start it
								Intent intent =
									new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
								intent.putExtra("com.sytatix.app.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs a bound cache service; without one, this action does nothing.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					handled = true;
					break;

				// Groups 14 and 15 both start the row's track through playTrack.
				case 14:
				case 15:
					// Play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// Pause only applies when the row is the current track of the service's playlist;
				// other rows are ignored.
				case 16:
					if (audioService != null)
					{
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.errorCount = 0;
								audioService.setPausedByUser(false);
								Intent intent =
									new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 17:
					if (audioService != null)
					{
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
							{
								audioService.errorCount = 0;
								audioService.setPausedByUser(false);
								Intent intent =
									new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// For the current track of the service's playlist, playback seeks to 0 and the
				// row's cache value is reset. For any other row only the cache value is reset,
				// which needs a bound cache service. The list is redrawn only when something
				// changed.
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean updated = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.errorCount = 0;
								audioService.setPausedByUser(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setItemValue(playlist.getUri(index), 0);
								updated = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemValue(playlist.getUri(index), 0);
								updated = true;
							}
							if (updated)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes the row's cached file, either through the bound cache service or by
				// starting it with a DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							if (audioCacheService == null)
							{
								Intent intent =
									new Intent("com.sytatix.app.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
								startService(intent);
							} else
								audioCacheService.deleteItem(item.uri);
						}
					}
					handled = true;
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		// Known groups return true, and the default case already returned super's answer. The only
		// other case is an item id of -1, which is also passed to super.
		return handled || super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up before anything that registers receivers; onStart relies on it being non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio616332_activity_title);

		// The controls are inflated from a ViewStub. setInflatedId(View.NO_ID) lets the inflated
		// root keep its own layout id, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain R.id.recycler. Many methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);

		// This local shadows the field. It also becomes true when a metadata fetch was pending,
		// which only affects the maxAge choice below.
		boolean showingTrackInfo = false;

		// Restore the state saved by a previous instance of this activity
		if (savedInstanceState != null)
		{
			// showingTrackInfo also turns true when a metadata fetch was in progress, so the
			// reload below uses a maximum age of 0 in that case too.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The AutoPlayTrack extra is read only on a fresh launch; after recreation the same
			// intent would otherwise restart a track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch that did not come from the notification, and the
		// AutoPlayTrack extra only to a fresh launch. After rotation (saved state present) or when
		// reopened from the notification, the current playback is not restarted.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the playlist to this screen.
		if (!Audio616332_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616332_track_types,
				R.array.Audio616332_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
				long maxAge = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || showingTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that cannot be expanded is built right away from the four resource
				// arrays, with modes taken from preferences, and the list is filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio616332/playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio616332_track_files,
					R.array.Audio616332_track_titles, R.array.Audio616332_track_descriptions,
					R.array.Audio616332_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a restore the saved flags already hold these values; a fresh launch works them
			// out again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio616332_track_types,
					R.array.Audio616332_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Puts the refresh spinner back while an expansion started earlier is still running.
			if (Audio616332_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Reads the display rotation through WindowManager.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog
			// refills it on each show. Both OK and cancel clear showingTrackInfo.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			// Dialog 3 is the indeterminate "getting track info" progress dialog. onPrepareDialog
			// starts the fetch each time it is shown.
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch only while a task is recorded. Once
						// showTrackInfo or the listener has cleared metadataTask, a cancel does
						// nothing here.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share action on, it is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (showShareAction)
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
		// The refresh item exists only for manager-built playlists. A spinner requested before the
		// menu existed is applied here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running metadata task is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Dropping the service reference makes callbacks that arrive later skip service work
		// through their null checks.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back
				// there when the rebuilt list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;


			// Repeat items need a playlist and count as handled only then. Shuffle items below
			// work without one but leave handled false, so super also receives them.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			case R.id.share:
				{
					String listeningTo = "";
					String track = "";
					Intent intent = null;
					// The text prefers the service's now-playing text, plus the uri for a remote
					// current item. It falls back to the local current item, then to the app name.
					if (audioService != null && audioService.hasMedia())
					{
						track = audioService.getNowPlayingText();
						if (track != null && track.length() > 0 &&
							!track.equals(getString(R.string.no_track)))
						{
							listeningTo = getString(R.string.listening_to, track);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.isRemote())
							{
								if (listeningTo.length() > 0)
									listeningTo += " ";
								listeningTo += currentItem.uri;
							}
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Used only when the service has no media; getListeningText handles a null
						// current item.
						listeningTo = getListeningText(playlist.getCurrentItem());
					}
					// Guarantees the shared text is never empty by formatting the app name
					// instead.
					if (listeningTo.length() == 0)
						listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					startActivity(intent);
				}
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving in onPause keeps the position even if the activity is killed before onStop.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each section (artist, album, year, stream status, description) is shown with its
			// heading and divider only when its text is non-empty; an empty title shows
			// track_has_no_title.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posted so the scroll happens after the dialog's layout pass;
							// scrolling earlier would be clamped to an unmeasured view.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}

					}
				}
				break;

			case 3:
			{
				// Live streams fetch status page metadata unless their uri is the recorded bad
				// one. Assets read the file descriptor. Other tracks fetch over HTTP. Every path
				// ends in dialog 2.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A known-bad stream skips the network and shows the title with empty
						// metadata.
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							NetworkInfoTask.TrackLoadListener listener = new NetworkInfoTask.TrackLoadListener()
							{
								@Override
								public void onMetadataLoaded(TrackMetadata2 result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String uri, int code)
								{
									// A stream kept as lastBadHtml is not fetched again.
									if (code == NetworkInfoTask.ERROR_HTTP_STATUS || code == NetworkInfoTask.ERROR_NOT_STATUS_PAGE)
										lastBadHtml = uri;
								}
							};
							NetworkInfoTask task = new NetworkInfoTask(listener);
							metadataTask = task;
							task.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackMetadata2.empty());
					}
					else
					{
						// Re-recorded so a recreation during the fetch still restores the pending
						// item.
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoLoaded(String title, String album, String artist, String year)
							{
								// An empty title from the task keeps the item's own title.
								metadataTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// Asset tracks are opened from the APK's assets under the playlist folder,
						// if any.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
								// null or empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the dialog shows the title with empty metadata.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, TrackMetadata2.empty());
										}
									});
								}
							}
						}
						else
						{
							HttpInfoTask task = new HttpInfoTask(listener);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item (for example after a failed restore), the progress
					// dialog is removed and an error toast shown.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Audio616332.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Checks the radio item matching the stored mode each time the menu opens, so it
				// follows changes made with the indicator buttons.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				MenuItem menuItem = null;
				if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
					menuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				else
					menuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Starts from repeat_mode_off, so an unexpected mode still checks a valid item.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the one stored by requestRingtonePermission, and the list index
		// comes from pendingTrackIndex. An empty grantResults array (an interrupted
		// request) counts as denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared on every result, including other codes passed to super.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-built playlists are refreshed. An expanded status is expanded again, a
		// saved one is reloaded with a one-day maximum age, and any other status is left as it is.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio616332_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent and player type 0. BIND_AUTO_CREATE creates the service if
		// needed, and bindPending blocks a second bind until onStop.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent bindIntent =
				new Intent("com.sytatix.app.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so the pairs stay balanced.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sytatix.app.broadcast.STATE_CHANGED");
			filter.addAction("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytatix.app.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytatix.app.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytatix.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sytatix.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytatix.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytatix.app.Audio616332.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// May run before the binding completes. The controls then show the reset state until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();

	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// Saves unless the manager is already saving or expanding, so two writes to the same
			// JSON file do not race.
			if (!Audio616332_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding here pairs with the bind in onStart; bindPending is cleared so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and found again later, so no stale view reference is kept while
		// stopped.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background swatch; the control colors are still updated from textColor,
		// which may itself be -1 and trigger theme lookup.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			AudioService.PlaybackState state;

			// Broadcasts about another playlist are ignored, so another screen's playback does not
			// change these controls.
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.sytatix.app.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.sytatix.app.extra.STATE");
				intent.getIntExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);

				// valueOf throws if the extra is missing or names an unknown state.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Stopped resets progress and time and stops blinking. A track title other
					// than no_track is blanked.
					case Stopped:
						// Set the current position to 0
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing already shows the pause button and resets progress, since a new
					// track is loading.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						// We're preparing the new track, so reset the progress
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// The list is redrawn after every state change, so the row markers follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.sytatix.app.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates are applied only once the seek bar has been found; a
					// missing extra moves it to 0.
					int progress = intent.getIntExtra("com.sytatix.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.sytatix.app.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a real title is blanked instead,
				// matching the Stopped case above.
				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					newText = "";
				}
				setTrackTitle(newText);
			}
			else if ("com.sytatix.app.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.sytatix.app.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.sytatix.app.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytatix.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.sytatix.app.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Receives the playlist manager's load, save, expand and error results and installs the
	 * resulting list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the local playlist is replaced, so it compares the service's
				// list with the old local list. It is true when the service has no list or the
				// same logical playlist.
				boolean playlistLoaded = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist))
						playlistLoaded = true;
				}
				// Modes are read before the swap; the stored preferences then override whatever
				// modes the loaded file carried.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist loadedPlaylist = Audio616332_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list replaces the local one, then the service is reconciled, the
					// adapter refreshed and the indicators redrawn.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					checkServicePlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved straight back, unlike the expanded case, where the
					// manager already saved it.
					savePlaylist();
					// Hands the new instance to the service even when checkServicePlaylist
					// returned early for a different playlist, provided the earlier check matched.
					if (playlistLoaded)
					{
						// This is the same playlist, so use it as the service's current playlist
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded, so build it again
				expandPlaylist();
			}
			else if ("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sytatix.app.Audio616332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except there is no save or seek bar refresh, and
				// the refresh spinner is hidden at the end.
				boolean playlistLoaded = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist))
						playlistLoaded = true;
				}
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist loadedPlaylist = Audio616332_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					checkServicePlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistLoaded)
					{
						// This is the same playlist, so use it as the service's current playlist
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner never outlives the
				// request.
				hideRefreshProgress();
			}
			else if ("com.sytatix.app.Audio616332.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.sytatix.app.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING has an effect; it hides the spinner. valueOf throws on
					// an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}

		/**
		 * Brings the activity's freshly loaded list and the service's list into line.
		 * Playlist.prepareCompare runs before matches. If the lists do not match but isSameAs says
		 * they are the same playlist, the service's current track is found again in the loaded
		 * list. If the service's list is a different playlist, the method returns early and leaves
		 * the service untouched. In every other case the service ends up holding the activity's
		 * list with errorCount reset to 0.
		 */
		private void checkServicePlaylist()
		{
			if (audioService != null && playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepareCompare();
					if (!servicePlaylist.matches(playlist))
					{
						if (!servicePlaylist.isSameAs(playlist))
							return;
						// Find the service's current track in the loaded playlist, first by item and then by URI
						int currentIndex = servicePlaylist.getCurrentIndex();
						AudioItem currentItem = null;
						// The service's own index is kept only if it points at the item the
						// service is actually playing. Otherwise the playing item is looked up by
						// identity, then by uri. A lookup that still fails leaves the loaded
						// list's current index unchanged.
						if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
						{
							currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								currentIndex = playlist.indexOf(currentItem);
								if (currentIndex == -1)
								{
									currentIndex = playlist.indexOfUri(currentItem.uri);
								}
							}
							else
								currentIndex = -1;
						}
						// An index of -1 or out of range is not applied.
						if (playlist.isValidIndex(currentIndex))
							playlist.setCurrentIndex(currentIndex);
					}
					// The player state is copied from the service whether or not the lists
					// matched.
					playlist.playerState = audioService.getState();
				}
				// Reached when the service has no list or after reconciling; a different playlist
				// returned earlier.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
			}
		}
	}

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every field access goes through it, including reads from the
		 * worker thread in doInBackground.
		 */
		Audio616332 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Runs only with a playlist and a bound cache service. It walks every track, aligning
			// cache flags and statuses with the files present and the playback state, and returns
			// whether anything changed.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Both preferences are read once, so the whole pass uses one consistent setting.
				boolean cacheAvailable = CachePrefs.isCacheAvailable();
				boolean backgroundDownload = CachePrefs.isBackgroundDownload();

				if (owner.audioService != null)
				{
					// Outside the service's playlist the comparison target is AudioItem.empty(),
					// so matches marks no row as the current track.
					boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentTrack =
						isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							// Computed once per row and used both for the stale PLAYING and
							// STREAMING check and for the status update below.
							boolean isCurrentTrack = item.matches(currentTrack);
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.hasLocalFile)
								{
									// Clear the flag unless the file should be kept and still exists
									if (!(cacheAvailable && owner.cachedFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// Update the item flags from the preference setting
									if (cacheAvailable && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// Start downloads that are still queued if the setting is on
								CacheItem.Status itemStatus = cacheItem.status;
								// cacheItem.status is read after the flag updates above. A row
								// just set to NONE keeps its earlier status in this snapshot.
								if (backgroundDownload && itemStatus == CacheItem.Status.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (itemStatus == CacheItem.Status.PLAYING ||
									itemStatus == CacheItem.Status.STREAMING)
								{
									// Mark the item stopped when it is no longer the track being played
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is then set from live playback (STREAMING
							// or PLAYING while playing, PAUSED when paused); a stopped service
							// leaves it unchanged.
							if (isCurrentPlaylist)
							{
								if (isCurrentTrack)
								{
									if (owner.audioService.isPlaying())
									{
										if (owner.audioService.isStreaming())
											owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										else
											owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
									else if (owner.audioService.isPaused())
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
										changed = true;
									}

								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the stored flags and statuses are updated
					int trackCount = owner.playlist.size();
					// Without the audio service no playback status is touched, and rows already
					// consistent skip the changed flag through continue.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.hasLocalFile)
								{
									if (cacheAvailable && owner.cachedFileExists(cacheItem.fileName))
									{
										// The file should be kept and still exists. Leave it alone.
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// Update the item flags from the preference setting
									if (cacheAvailable && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								else
									continue;
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}

			// Returned boxed, as a Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
