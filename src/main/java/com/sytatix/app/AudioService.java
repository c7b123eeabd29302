/*
 * Plays a playlist's tracks using one MediaPlayer at a time. Commands arrive as start intents
 * (PLAY, PAUSE, STOP, NEXT, PREV), and screens also bind through AudioServiceBinder for getters,
 * seeking and playlist changes. Every change of state, track, title, seek position or error goes
 * out as a local broadcast. A PLAY for a playlist the service does not hold sends that playlist's
 * load PendingIntent and waits for onPlaylistLoaded, which hands the result to the main thread.
 * The service stays in the foreground with a notification while preparing or playing.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays a playlist's tracks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** Stored by name (name() / valueOf), so the constants are exactly these. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The public action, extra and broadcast names are these prefixes plus a suffix; for example,
	 * getPlayAction() returns ACTION followed by PLAY.
	 */
	private static final String ACTION = "com.sytatix.app.audio.action.";
	private static final String EXTRA = "com.sytatix.app.extra.";
	private static final String BROADCAST = "com.sytatix.app.broadcast.";
	/** Failures in a row after which a failing track no longer advances to the next one. */
	private static final int MAX_ERRORS = 3;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";

	/** The created instance, for the managers' static calls from their worker threads. */
	private static volatile AudioService instance;

	/** Failures in a row; a track that prepares resets it, and so do the screens before a command. */
	public int errorCount;

	/**
	 * Main-thread handler. onPlaylistLoaded posts here, so the pending fields and the player are
	 * only touched on the thread that runs onStartCommand.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. hasMedia depends on it, and with it
	 * position, duration and seeking.
	 */
	private boolean prepared;
	/**
	 * Lets a PAUSE that arrives while a track is preparing take effect. pause() only sets this
	 * flag in that case, and onPrepared then goes to Paused instead of starting.
	 */
	private boolean pausedByUser;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Kept across commands: a PLAY without the extra keeps the last value, and every STATE_CHANGED
	 * carries it back.
	 */
	private int playerType;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** A PLAY by playlist id waiting for the manager to load that playlist, and its track. */
	private String pendingPlaylistId;
	/**
	 * A value of -1 asks for the loaded playlist's current track, or the first track.
	 */
	private int pendingIndex;
	/**
	 * Registered only while a load is pending; clearPending unregisters it.
	 */
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published after broadcastManager is set, so a static caller that finds the instance can
		// post and broadcast.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so that a later onPlaylistLoaded finds no service. clearPending also nulls
		// the pending id, so a runnable that was already posted does nothing.
		instance = null;
		clearPending();
		releasePlayer();
		state = PlaybackState.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance.
		return new AudioServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Unknown or missing actions are ignored.
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getNextAction().equals(action))
			skip(true);
		else if (getPrevAction().equals(action))
			skip(false);
		// Not sticky: if the process is killed, the system does not restart the service until a
		// new start arrives.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/**
	 * Called by a playlist manager on its worker thread with a playlist it loaded; a PLAY that
	 * waits for that playlist then plays its track on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once, so the check and the post use the same instance.
		final AudioService service = instance;
		if (service == null || loaded == null)
			return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread, where pendingPlaylistId changes. A playlist nobody
				// is waiting for, or one from a superseded PLAY, is ignored.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					int index = service.pendingIndex;
					service.clearPending();
					service.playlist = loaded;
					service.errorCount = 0;
					// A pending index of -1 takes the playlist's current index, and a current
					// index below 0 becomes 0.
					service.playTrack(index >= 0 ? index : Math.max(loaded.getCurrentIndex(), 0));
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist it expanded. The screen
	 * that asked for the expansion hands it over with setPlaylist, so the service keeps what it
	 * plays.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	/**
	 * TRACK_INDEX -1 means the current track, or the first. The track that is loaded goes on (a
	 * paused one resumes) rather than starting over. A
	 * playlist id the service does not hold shows the title and sends the load intent; the
	 * manager's broadcasts under PLAYLIST_MANAGER_PREFIX tell when that load fails.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// A new PLAY cancels an earlier PAUSE, so the track starts once it is prepared.
		pausedByUser = false;
		// Only the latest PLAY waits: any earlier pending load and its receiver are dropped.
		clearPending();
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// The requested playlist id differs from the one held, so the current player is released
		// and playback waits for the load.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			releasePlayer();
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
			if (prefix != null) {
				managerReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent result) {
						// Acts only while the load is still awaited. Any failure broadcast from
						// the manager then stops the service and reports the error.
						if (pendingPlaylistId != null) {
							stop();
							broadcastError(getString(R.string.audio_service_playlist_not_loaded));
						}
					}
				};
				IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction(prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(managerReceiver, filter);
			}
			String title = intent.getStringExtra(EXTRA + "TITLE");
			setNowPlayingText(title != null ? title : "");
			// Preparing puts the service in the foreground, with the playlist title as the
			// notification's title.
			setState(PlaybackState.Preparing);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			try {
				if (loadIntent != null)
					loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				stop();
				broadcastError(getString(R.string.audio_service_playlist_not_loaded));
			}
			return;
		}
		// There is no playlist to play and none was named, so nothing happens.
		if (playlist == null)
			return;
		if (index == -1)
			index = Math.max(playlist.getCurrentIndex(), 0);
		// The requested track is already loaded. A prepared, paused player resumes and a playing
		// one simply continues. One still preparing starts in onPrepared, because pausedByUser was
		// just cleared.
		if (player != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused && prepared) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playTrack(index);
	}

	/** Prepares the track at index (a bundled asset under playlist.folder, or a remote URL). */
	private void playTrack(int index) {
		// Releasing first keeps at most one MediaPlayer alive.
		releasePlayer();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			// Stopped leaves the foreground and removes the notification.
			setState(PlaybackState.Stopped);
			return;
		}
		// The index is stored before preparing, so screens reading the playlist already see the
		// new track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// A track without a title is shown by its uri.
		setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				// Assets sit under the playlist's folder, so folder "songs" and uri "a.mp3" open
				// "songs/a.mp3". With no folder, the uri itself is the asset path.
				String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Once setDataSource returns, the player holds its own reference to the
				// descriptor, so it can be closed here.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation is asynchronous: onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A track that cannot be opened is handled as a player error, so it counts toward
			// MAX_ERRORS and playback moves on.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void pause() {
		pausedByUser = true;
		// In any other state only the flag is set.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		clearPending();
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service; a screen that is still bound keeps it alive until it
		// unbinds.
		stopSelf();
	}

	/** NEXT and PREV; at the end of the playlist (by its repeat mode) the track stays. */
	private void skip(boolean forward) {
		if (playlist == null)
			return;
		// A skip plays the new track even after a PAUSE.
		pausedByUser = false;
		if (forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())
			playTrack(playlist.getCurrentIndex());
	}

	/** After a track ends or fails: the next track by the repeat mode and order, else stop. */
	private void advance(Playlist.AdvanceReason reason) {
		if (playlist != null && playlist.advance(reason))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A track that prepares ends a run of failures, so MAX_ERRORS counts only failures in a
		// row.
		errorCount = 0;
		if (pausedByUser) {
			setState(PlaybackState.Paused);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		errorCount++;
		// The message names the failed track; it is read before advance replaces the title.
		String message = getString(R.string.audio_service_error_playing, nowPlayingText);
		// With MAX_ERRORS at 3, the first and second failures in a row move on and the third stops
		// playback. Under the limit the error is sent before advancing. At the limit stop comes
		// first, so Stopped is broadcast before the error.
		if (errorCount < MAX_ERRORS) {
			broadcastError(message);
			advance(Playlist.AdvanceReason.ERROR);
		} else {
			stop();
			broadcastError(message);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		// The position is read after the seek, so screens get where playback actually landed.
		intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
		broadcastManager.sendBroadcast(intent);
	}

	public void seekTo(int position) {
		// Ignored until the track has prepared.
		if (hasMedia())
			player.seekTo(position);
	}

	public void setPausedByUser(boolean pausedByUser) {
		this.pausedByUser = pausedByUser;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track is remote (a file or a live stream at a URL). */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public boolean hasMedia() {
		return player != null && prepared;
	}

	/** In milliseconds; -1 when no track is loaded. */
	public int getPosition() {
		return hasMedia() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 when unknown. */
	public int getDuration() {
		return hasMedia() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Neither starts nor stops playback; null is allowed. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF is reported and setRepeatMode is ignored.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	private void releasePlayer() {
		// prepared is cleared before release, so hasMedia never reports a released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		// Unregisters at most once; the field is nulled so a second call does nothing.
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	/** Foreground with the notification while preparing or playing. */
	private void setState(PlaybackState newState) {
		state = newState;
		// Preparing and Playing run in the foreground. Paused leaves the foreground but keeps the
		// notification, and Stopped also removes it.
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else
			stopForeground(newState == PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/** Tapping it opens the playlist's screen, which then does not start playback on its own. */
	private Notification buildNotification() {
		// Notification channels exist from API 26 on. Creating a channel that already exists
		// leaves it unchanged, so this may run for every notification.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = new Intent();
		if (playlist != null && playlist.className != null)
			intent.setClassName(this, playlist.className);
		intent.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// each time.
		PendingIntent content = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setContentIntent(content)
				.build();
	}
}
