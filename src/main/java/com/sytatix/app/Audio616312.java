/*
 * Shows one fixed audio playlist in a RecyclerView and controls its playback by binding to
 * AudioService and sending it start-service intents. A list that is not expandable is built
 * directly from resource arrays. An expandable one is loaded, expanded and saved by
 * Audio616312_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while playback changes arrive through AudioServiceReceiver. The two
 * lists are compared with isSameAs, and most controls act only while the service holds this list.
 * Binding and receiver registration happen in onStart and are undone in onStop. Track context
 * menus lead to ringtone setting, sharing, metadata dialogs and cache actions.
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
 * Passed as three arguments to the PlaylistAdapter built in refreshList; through the two adapter
 * interfaces, taps arrive at onItemClick and context-menu requests at onCreateTrackContextMenu.
 */
public class Audio616312 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Each code is kept in pendingRequestCode while the user goes through the write-settings
	 * screen and the storage prompt. requestRingtonePermission and onRequestPermissionsResult map
	 * it back to a RingtoneManager type, and 50 is used separately for the settings screen result.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	// context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected, while the menu item id carries the
	 * row position, so several entries for the same row share one item id and differ only by
	 * group.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_STREAM_CURRENT = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_NOW = 12;
	private static final int CONTEXT_GROUP_CANCEL = 13;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_STREAM_DIMMED = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	// events
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	// dialogs
	private static final int TRACK_INFO = 2;
	/**
	 * Ids of the two managed dialogs. GETTING_TRACK_INFO shows a spinner while metadata is fetched
	 * and is removed when the result arrives, after which TRACK_INFO shows the collected fields.
	 */
	private static final int GETTING_TRACK_INFO = 3;

	// parent classes array
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	// detail view
	@Override
	protected boolean isDetailActivity() { return false; }
	
	// toolbar
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	// analytics
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio616312_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	// static members
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Screen rotation read from the default display at the end of onCreate; it stays -1 if no
	 * display is returned.
	 */
	private int rotation = -1;
	/**
	 * Resource id of the app name, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int appNameId = -1;
	/**
	 * -1 in both fields means no ringtone request is pending. They survive the detour through the
	 * write-settings screen and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * runnables posted from task callbacks run on that thread's looper, where dialogs and views
	 * may be touched.
	 */
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The list this screen shows. It is replaced by the service's instance in onServiceConnected
	 * when both are the same list, and by the manager's result in PlaylistManagerReceiver; it
	 * stays null until built or loaded.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Auto-play requests: autoPlayTrack is the AutoPlayTrack intent extra on a fresh start, and
	 * autoPlayPending asks for track 0. Whichever of refreshList and onServiceConnected first
	 * finds both a playlist and a service consumes them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * refreshNeeded decides whether the refresh menu item is kept, and progressWanted remembers a
	 * spinner request made before that item existed; both are saved across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private boolean progressWanted;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedState;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * The metadata task now running and the item it is for. pendingItem is also saved in
	 * onSaveInstanceState, which lets a fetch cut short by recreation start again.
	 */
	private BackgroundTask trackInfoTask;
	private AudioItem pendingItem;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private final static String LAST_BAD_7_HTML = "LastBad7Html";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";
	/**
	 * URI of the last live stream whose status fetch failed with ERROR_NOT_STATUS_PAGE or
	 * ERROR_HTTP_STATUS; asking again for that same URI skips the network and shows title-only
	 * info. Volatile makes a write from the error callback visible to other threads.
	 */
	private volatile String lastBadHtml;
	/**
	 * Text for the TRACK_INFO dialog. onPrepareDialog hides the heading, divider and text of each
	 * section whose value is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	int trackInfoScrollY;
	/**
	 * Content view inflated in onCreateDialog for TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from the moment TRACK_INFO is shown until OK or cancel, and saved so a recreated dialog
	 * is refilled.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; comparisons with the
	 * no_track string use it to tell a real title from the default text.
	 */
	private String statusText;

	/**
	 * Tints used until applyThemeColors replaces them; secondaryColor colors the shuffle and
	 * repeat indicators when they are off.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * With -1, the primary color comes from the toolbar_theme attribute when it resolves and
	 * otherwise keeps its previous value; any other argument becomes the primary color. The
	 * secondary color starts equal to primary and is replaced by the theme's secondary color when
	 * toolbar_theme resolves. Play, pause, prev, next, title and both time views get the primary
	 * color, the shuffle and repeat indicators the secondary one, and views missing from the
	 * layout are skipped.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, colorTheme));
				primaryColor = themeColor;
			}
		}
		else
			primaryColor = themeColor;
		// Without a toolbar theme, the indicators keep the same color as the other controls.
		secondaryColor = primaryColor;
		int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, colorTheme), primaryColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}
	
	/**
	 * A toolbarColor of -1 leaves the controls background alone. swatchColor goes straight to
	 * applyThemeColors, where -1 means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(swatchColor);
	}
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private int toolbarColor;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	
	@Override
	protected void setContentView()
	{
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a null manager is
	 * treated as having it.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			hasTelephony = false;
		return hasTelephony;
	}
	/**
	 * Before API 23 there is no runtime grant for system settings, so writing counts as allowed;
	 * from API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and telephony when the type is a ringtone. Each failing check shows a long toast and stops.
	 * When all pass, the item, the playlist folder and the type go to SetRingtoneService, whose
	 * outcome comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int pos, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(pos))
				{
					item = playlist.getItem(pos);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio616312.this, SetRingtoneService.class);
						intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sytatix.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytatix.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * One listener handles both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-button and outside-touch dismissal, which call neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The pending code and index are stored before the dialog so onActivityResult can continue the
	 * same request when the settings screen returns with request code 50. OK opens the system
	 * write-settings screen for this package; the negative button, back or any other button clears
	 * both pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
				
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sytatix.app"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Without WRITE_EXTERNAL_STORAGE it asks for it, first through an explanation dialog when the
	 * platform says a rationale should be shown, and leaves the pending values set for
	 * onRequestPermissionsResult. With the permission already held it calls setAsRingtone at once
	 * and clears them; codes other than the three request constants then do nothing.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still equals the requestCode stored above
								// unless another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio616312.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			// Returning early skips the clearing below, so pendingTrackIndex is still set when the
			// permission result arrives.
			return;
		}
		else // we've already been given permission
		{
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The title view is cached lazily and set back to null in onStop and playTrack, so the next
	 * call looks it up again.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Runs once per id until removeDialog drops the cached dialog. The spinner's cancel listener
	 * aborts the metadata task and removes the dialog, so the next request builds a fresh one. The
	 * info dialog inflates trackInfoView here, and both OK and cancel clear showingTrackInfo so a
	 * later save does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case GETTING_TRACK_INFO:
				{
					ProgressDialog pd = new ProgressDialog(this);
					dialog = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							// Without a running task, cancel only dismisses; the dialog stays
							// cached for the next showDialog.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;
			case TRACK_INFO:
				{
					LayoutInflater li = LayoutInflater.from(this);
					trackInfoView = li.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
									.setTitle(R.string.audio_context_menu_track_info)
									.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface infoDialog, int which)
											{
												showingTrackInfo = false;
											}
										}
									)
									.setOnCancelListener(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface infoDialog)
											{
												showingTrackInfo = false;
											}
										}
									)
									.create();
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Runs each time a dialog is shown, including when the platform restores managed dialogs after
	 * recreation, so the metadata fetch starts here rather than in the menu handler. Live streams
	 * use NetworkInfoTask unless the URI is the last failed one, assets use AssetInfoTask on an
	 * asset file descriptor, and all other items use HttpInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case GETTING_TRACK_INFO:
				{
					final AudioItem item = pendingItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// Example: after a stream at URI u failed with ERROR_HTTP_STATUS,
							// lastBadHtml is u; asking again for u makes isNewLastBadHtml false
							// and shows title-only info without a new request.
							if (isNewLastBadHtml(item.uri))
							{
								pendingItem = item;
								NetworkInfoTask.TrackLoadListener callback = new NetworkInfoTask.TrackLoadListener()
								{
									@Override
									public void onMetadataLoaded(final TrackMetadata2 result)
									{
										showTrackInfo(item, result);
									}
									@Override
									public void onError(String uri, int code)
									{
										// Only these two codes are remembered; any other error
										// leaves lastBadHtml unchanged, so the next request for
										// the URI fetches again.
										if (code == NetworkInfoTask.ERROR_NOT_STATUS_PAGE || code == NetworkInfoTask.ERROR_HTTP_STATUS)
											lastBadHtml = uri;
									}
								};
								NetworkInfoTask task = new NetworkInfoTask(callback);
								trackInfoTask = task;
								task.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, TrackMetadata2.empty());
							}
						}
						else
						{
							pendingItem = item;
							// Used by the asset and HTTP tasks. The fields are set inside a posted
							// runnable so dialog changes happen on the handler's thread; an empty
							// or null title falls back to item.title, and shoutcast is blanked so
							// that section hides.
							TrackInfoListener callback = new TrackInfoListener()
							{
								@Override
								public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
								{
									trackInfoTask = null;
									pendingItem = null;
									if (handler != null)
										handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(GETTING_TRACK_INFO);
													trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
													trackInfoAlbum = album;
													trackInfoArtist = artist;
													trackInfoYear = year;
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(TRACK_INFO);
												}
											}
										);
								}
							};
							if (item.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(callback);
								trackInfoTask = task;
								try
								{
									String filename = item.uri;
									// Asset paths are relative to the playlist folder when one is
									// set. Example: folder music and uri a.mp3 give music/a.mp3; a
									// null or empty folder leaves a.mp3.
									if (playlist != null && playlist.folder != null
										&& !"".equals(playlist.folder))
									{
										filename = playlist.folder + "/" + filename;
									}
									// openFd throws an IOException for a missing asset and for one
									// stored compressed in the APK, which lands in the catch
									// below.
									task.execute(getAssets().openFd(filename));
								}
								catch(IOException ex)
								{
									ex.printStackTrace();
									trackInfoTask = null;
									pendingItem = null;
									if (handler != null)
										handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													showTrackInfo(item, TrackMetadata2.empty());
												}
											}
										);
								}
							}
							else    // everything else
							{
								HttpInfoTask task = new HttpInfoTask(callback);
								trackInfoTask = task;
								task.execute(item.uri);
							}
						}
					}
					else
					{
						// No item to fetch: the spinner is removed in a posted runnable, which
						// runs after the current showDialog call returns rather than inside it.
						if (handler != null)
							handler.post(
									new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO);
									}
								}
							);
					}
				}
				break;
			// Each optional section (artist, album, year, shoutcast, description) is shown as
			// heading, divider and text together, or hidden as a group when its value is null or
			// empty. The title row uses the track_has_no_title string when the title is empty.
			case TRACK_INFO:
				{
					if (showingTrackInfo && trackInfoView != null)
					{
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
												? trackInfoTitle
												: getString(R.string.track_has_no_title));
						View headerView = trackInfoView.findViewById(R.id.artist_heading);
						View divider = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null && trackInfoArtist.length() > 0))
						{
							if (headerView != null)
								headerView.setVisibility(View.VISIBLE);
							if (divider != null)
								divider.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
								headerView.setVisibility(View.GONE);
							if (divider != null)
								divider.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
						headerView = trackInfoView.findViewById(R.id.album_heading);
						divider = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
						{
							if (headerView != null)
								headerView.setVisibility(View.VISIBLE);
							if (divider != null)
								divider.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
								headerView.setVisibility(View.GONE);
							if (divider != null)
								divider.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
						headerView = trackInfoView.findViewById(R.id.year_heading);
						divider = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null && trackInfoYear.length() > 0))
						{
							if (headerView != null)
								headerView.setVisibility(View.VISIBLE);
							if (divider != null)
								divider.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
								headerView.setVisibility(View.GONE);
							if (divider != null)
								divider.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
						headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
						divider = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
						{
							if (headerView != null)
								headerView.setVisibility(View.VISIBLE);
							if (divider != null)
								divider.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headerView != null)
								headerView.setVisibility(View.GONE);
							if (divider != null)
								divider.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
						headerView = trackInfoView.findViewById(R.id.description_heading);
						divider = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null && trackInfoDescription.length() > 0))
						{
							if (headerView != null)
								headerView.setVisibility(View.VISIBLE);
							if (divider != null)
								divider.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after the text has been laid out;
									// trackInfoScrollY is the value saved in onSaveInstanceState,
									// or 0 for a freshly fetched track.
									scrollView.post(new Runnable()
									{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
									});
								}
							}
						}
						else
						{
							if (headerView != null)
								headerView.setVisibility(View.GONE);
							if (divider != null)
								divider.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}
	/**
	 * Inflates the controls stub, wires the playback buttons to onClick, sets up the list,
	 * restores saved dialog and title state, then decides about auto-play and starts getting the
	 * playlist. Binding to the service happens later in onStart, so audioService is still null
	 * here for a new instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio616312_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id of the inflated layout's root instead of replacing it.
			// onToolbarSwatchReady later finds the controls by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null)
				viewStub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached because updatePlayPauseButtons toggles their
		// visibility on every state change; the other buttons are only wired.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
        // recyclerView is used without null checks here and in several handlers, so the layout has
        // to provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);
		
		boolean isGettingTrackInfo = false;
		
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A saved pendingItem means a fetch was interrupted; isGettingTrackInfo then makes the
			// load below use a maximum age of 0, and onPrepareDialog restarts the fetch when the
			// managed spinner is restored.
			if (pendingItem != null)
				isGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressWanted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }
		
        // Check if opened from Playlist notification
        Intent intent = getIntent();
		boolean openedFromNotification = false;
		if (intent != null)
		{
			// autoPlayTrack is read only on a fresh start, so a rotation does not replay the
			// requested track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			openedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Examples: a normal fresh launch gives true; a fresh launch with fromNotification true
		// gives false; any recreation gives false.
		autoPlayPending = savedInstanceState == null && !openedFromNotification;
		
		// If the manager is already loading, no second load is started; the result arrives as a
		// PLAYLIST_LOADED broadcast. Expandable playlists are read from the saved file with a
		// maximum age of one day. That age drops to 0 while track info is showing or being
		// fetched. Other playlists are built synchronously from the resource arrays.
		if (!Audio616312_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616312_track_types, R.array.Audio616312_track_files);
			
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Example: a fresh launch with no info dialog passes DateUtils.DAY_IN_MILLIS,
				// 86400000 ms; a recreation while the info dialog was open passes 0.
				loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Non-expandable lists are built synchronously with the same id, source and
				// className that expandPlaylist uses, and with the stored shuffle and repeat
				// modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio616312/playlist_0";
				builder = builder.fromResources(this, R.array.Audio616312_track_files, R.array.Audio616312_track_titles, R.array.Audio616312_track_descriptions, R.array.Audio616312_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// audioService is still null at this point for a new instance, so refreshList only
				// sets the adapter and restores the scroll position; auto-play waits for
				// onServiceConnected.
				refreshList();
			}
		}
		else
		{
			// The manager is busy. On a fresh start the expandable flag is computed here, while a
			// recreated activity keeps its saved value, and the spinner is shown only if the busy
			// work is an expansion.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio616312_track_types, R.array.Audio616312_track_files);
			}
			if (Audio616312_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		applyThemeColors(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * The scroll offset is read from the live dialog only while track info is showing; otherwise
	 * no offset is written and onCreate reads 0. pendingItem is saved only while a fetch is in
	 * flight.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWanted);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Called during teardown for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to AudioService unless a binding exists or is under way; serviceBinding covers the gap
	 * between bindService and onServiceConnected. Each receiver is registered with the local
	 * broadcast manager and set back to null in onStop, so the null checks let onStart register
	 * again after each stop. updateControls then runs with whatever audioService reference is left
	 * from an earlier bind, or shows the stopped state when there is none.
	 */
	@Override
	public void onStart()
	{
		super.onStart();    // Always call the superclass method first
		playerType = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound || serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("com.sytatix.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sytatix.app.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sytatix.app.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sytatix.app.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sytatix.app.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sytatix.app.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sytatix.app.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sytatix.app.Audio616312.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		updateControls();
	}	
	
	/**
	 * The first fully visible row is stored on every pause and scrolled back to by
	 * restoreListPosition the next time refreshList runs.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainedState = false;
	}
	
	/**
	 * Only expandable lists are refreshed on return. An EXPANDED status from the manager triggers
	 * a new expansion and a SAVED status a load with a one-day maximum age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			PlaylistStatus status = Audio616312_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync, unbinds, and unregisters all three receivers. Dropping the cached seek bar also
	 * stops progressUpdater on its next run, because it returns when seekBar is null.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio616312_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			// serviceBinding is reset together with serviceBound so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// hideRefreshAction also clears progressWanted, so a spinner request does not survive the
		// stop.
		hideRefreshAction();
		stopBlink();
	}
	
	/**
	 * The metadata task is cancelled and the references dropped before super.onDestroy; a bundle
	 * saved earlier still holds pendingItem.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * A grant runs setAsRingtone with the stored track index; a denial does nothing beyond
	 * clearing. Request codes other than the three go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The pending values are cleared afterwards whatever the result was.
			case REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The settings screen's result code
	 * is not used; canWriteSettings is checked again instead, and when allowed the stored request
	 * continues to the storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The empty body means the base class's onUserLeaveHint is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or 0
	 * without a playlist. Prev and next go to the service only when it holds this playlist;
	 * otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this activity's list on every play press, and errorCount is
				// reset before starting.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, index 0 is sent. Example: a playlist whose current index is
				// 4 sends 4.
				playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingQueue())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				// Only the local cursor moves; the service is not told, and the adapter redraws so
				// the new current row shows.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingQueue())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each step with a toast.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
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
	 * Checks the radio entry matching the stored modes each time the menu opens, so changes made
	 * with the control-bar buttons show up in the submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.PlaybackOrder mode = getShuffleMode();
				int id = mode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share text comes first from the service's now-playing text, skipping the no_track text, plus
	 * the URI of a remote item; if the service has no media, from the activity's current item
	 * through buildTrackText; and last from the app name.
	 */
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
			case R.id.share:
				String text = "";
				// This path reads the service's track even when the service holds a different
				// playlist.
				if (audioService != null && audioService.hasMedia())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (!(trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
						
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			// Repeat entries are handled only with a playlist present, otherwise they fall through
			// to the base class. handled stays false for the shuffle entries, so the base class
			// also receives them.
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
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored first so refreshList returns to the same row after
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * If the service already holds the same logical playlist, the activity adopts the service's
	 * instance so the index and state are shared. If the service has no playlist or an empty one,
	 * it is given ours. If it holds a different non-empty playlist, neither side is replaced.
	 * After that, an explicit autoPlayTrack takes precedence over autoPlayPending, and both are
	 * consumed. As in refreshList, auto-play starts only when the service is stopped, or paused on
	 * a different playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object comes from the binder's serviceRef. updateControls runs before
			// the playlist reconciliation below, so it compares against the activity's list as it
			// was at connect time.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null)
			{
				// When the service is paused on this list, the current-time view starts blinking.
				if (isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null &&
				audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.errorCount = 0;
						audioService.setPausedByUser(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPausedByUser(false);
				}
				// Example: service paused on another list, so idle is true and auto-play starts;
				// paused on this list, idle is false and the paused position is kept. serviceList
				// is the service's list as read before any replacement above.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(serviceList));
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
						playTrack(0);   // will set currentTrack
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		// Only serviceBound is cleared; audioService keeps the last reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Once connected, audioCacheService is set, and the context-menu cache actions call it
	 * directly instead of sending intents to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio616312_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};
	
	/**
	 * Both time setters look their view up once and cache it; the blink runnable and stopBlink act
	 * only after currentTimeView is cached.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	private boolean blinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible. It is started when the service
	 * is paused on this list and stopped by stopBlink, which leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops when it is not, when
	 * seekBar is null after onStop, or when there is no service. A position of -1 is passed to
	 * setProgress, which clamps it to 0, and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int seekPos = audioService.getPosition();
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.format(seekPos));
			}
			else
			{
				seekBar.setProgress(seekPos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * SHUFFLE only recolors with the primary color and keeps the current drawable; SEQUENTIAL and
	 * any other value reset the shuffle icon with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Updates both the activity's and the service's playlist. The activity's list is reshuffled
	 * when SHUFFLE is chosen, and the service's list only if isSameOrder reports it differs from
	 * the activity's. The mode name is stored under PLAYLIST_MODE, which loadShuffleMode reads;
	 * the menu path passes null text, so no toast appears.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			svcPlaylist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				boolean sameOrder = playlist != null && svcPlaylist.isSameOrder(playlist);
				if (!sameOrder)
					svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the next
				// getShuffleMode call.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary color,
	 * while OFF and any other value use the secondary one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The service is updated first, then the local list, the indicator and the REPEAT_MODE
	 * preference that loadRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position. With a playlist and a service, an explicit autoPlayTrack wins over
	 * autoPlayPending, and playback starts only when the service is stopped or paused on another
	 * list. Example: autoPlayTrack 2 with the service stopped plays track 2 and resets both flags;
	 * with neither flag set the method returns before touching them.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616312));
		}
		else
		{
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			boolean same = false;
			if (autoPlayTrack >= 0)
			{
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);   // will set currentTrack
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);   // will set currentTrack
				}
			}
			else
				return;
			
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed file name shared by the repeat and shuffle settings. The list position uses
	 * getPreferences(Context.MODE_PRIVATE) instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.sytatix.app.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * A missing key defaults to OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The result is null only if getPrefs returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return result;
	}
	/**
	 * A missing key defaults to SEQUENTIAL, and an unknown stored name throws as in
	 * loadRepeatMode.
	 */
	private Playlist.PlaybackOrder loadShuffleMode()
	{
		Playlist.PlaybackOrder result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			result = Playlist.PlaybackOrder.valueOf(shuffleMode);
		}
		return result;
	}
	/**
	 * Stored preferences take precedence; the playlist, then the service, then OFF are consulted
	 * only when loadRepeatMode yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}
	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder result = loadShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.playbackOrder;
			else if (audioService != null)
				result = audioService.getPlaybackOrder();
			else
				result = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return result;
	}
	
	/**
	 * The share item is pinned to the action bar when showShareAction is set. The refresh item is
	 * kept only when refreshNeeded, and a spinner requested before the menu existed is shown now
	 * through progressWanted.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
				showRefreshAction();
		}
		else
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
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * One Toast is reused, so repeated taps on shuffle or repeat replace the shown text instead of
	 * creating a new toast each time; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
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
	 * Callers assign newPlaylist to playlist first, so the match test below compares the service's
	 * list with the new one. A service without a list just receives the new one. If the lists
	 * differ and are not the same logical list, nothing is handed over; otherwise the service's
	 * current item is located in the new list and its player state copied before the handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepareCompare();
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					int currentIndex = svcPlaylist.getCurrentIndex();
					// Example: the service list's index 3 no longer holds the playing item X,
					// which sits at 5 in the new list; indexOf, or indexOfUri when no equal item
					// is found, returns 5 and the new list's current index becomes 5. An invalid
					// result leaves it unchanged.
					if (currentIndex == -1 ||
							!AudioItem.isSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's list with the stored modes, sync it to the
	 * service, redraw and refresh the indicators. LOADED also saves the list and updates the
	 * controls, EXPANDED hides the spinner, NOT_LOADED starts an expansion, and ERROR hides the
	 * spinner for ERROR_EXPANDING. valueOf throws if the status extra is not a PlaylistStatus
	 * name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// changing is computed before playlist is replaced, so it compares against the old
				// list: true when the service has no list or holds the same logical list.
				boolean changing = audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = Audio616312_PlaylistManager
															.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (changing)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					
					if (audioService != null)
						if (isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
				}
			}
			else if ("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean changing = audioService != null &&
										(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = Audio616312_PlaylistManager
															.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (changing)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.sytatix.app.Audio616312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sytatix.app.Audio616312.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.sytatix.app.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name. The list itself is handed over through
	 * setCurrentPlaylist, so that call must come before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.sytatix.app.Audio616312.PlaylistManager.action.SAVE", null, this, Audio616312_PlaylistManager.class);
		// The same file name is used by loadPlaylist, expandPlaylist and the reload intent in
		// onContextItemSelected.
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616312_playlist.json");
		Audio616312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// A negative position is ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as its item id and a CONTEXT_GROUP constant as its group.
	 * Track info appears only for a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO,
						position,
						0,
						R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone && hasTelephony())
			menu.add(CONTEXT_GROUP_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
		if (allowNotificationSound)
			menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
		if (allowAlarmSound)
			menu.add(CONTEXT_GROUP_ALARM_SOUND,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
		if (allowShare)
			menu.add(CONTEXT_GROUP_SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the row position; -1 and unknown groups go to the base class, and
		// each handled group returns true.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		Intent intent;
		int groupId = menuItem.getGroupId();
        switch (groupId)
        {
			// Ringtone, notification and alarm share one flow: write-settings permission first
			// when missing, then storage permission, then setAsRingtone.
			case CONTEXT_GROUP_RINGTONE:
				if (allowRingtone)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (allowNotificationSound)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
				}
			    break;
			case CONTEXT_GROUP_ALARM_SOUND:
				if (allowAlarmSound)
				{
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (allowShare)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String text = buildTrackText(item);
							
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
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
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Builds a play intent for this track and playlist plus a PendingIntent that reloads
			// the saved playlist file, and passes them to a cache download with autoplay
			// requested. Live streams and uncacheable items do nothing.
			case CONTEXT_GROUP_STREAM_CURRENT:
			    {
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String currentTrackTitle = item.title;
							final Intent playIntent = new Intent("com.sytatix.app.audio.action.PLAY", null, this, AudioService.class);
							
							playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_MANAGER_PREFIX", Audio616312_PlaylistManager.getActionPrefix());
							if (currentTrackTitle != null && !currentTrackTitle.isEmpty())
								playIntent.putExtra("com.sytatix.app.extra.TITLE", currentTrackTitle);   // show while loading playlist

							Intent playlistLoadIntent = Audio616312_PlaylistManager
																.createLoadIntent(this, "Audio616312_playlist.json");
							PendingIntent reload;
							// Each PendingIntent gets a fresh request code from IdGenerator;
							// extras are not part of PendingIntent identity, so reusing a code
							// could hand back an earlier PendingIntent carrying other extras.
							reload = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
							playIntent.putExtra("com.sytatix.app.extra.PLAYLIST_LOAD_INTENT", reload);
							
							PendingIntent startPlaying = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (startPlaying != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent on the
								// application context.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true, startPlaying);
								}
								else
								{
									Intent cacheIntent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.sytatix.app.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.sytatix.app.extra.AUTOPLAY_INTENT", startPlaying);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			    break;
			case CONTEXT_GROUP_DOWNLOAD_NOW:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Same checks as streaming, but the download is requested without autoplay.
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item.uri);
						}
						else
						{
							intent = new Intent("com.sytatix.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
							intent.putExtra("com.sytatix.app.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL:
				{
					// Runs only when the cache service is bound.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.sytatix.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.sytatix.app.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// onPrepareDialog reads pendingItem when the spinner is shown, so it is
						// set before showDialog.
						pendingItem = item;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_STREAM:
		    case CONTEXT_GROUP_STREAM_DIMMED:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the row is the service's current track in this
					// list; any other row does nothing.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.errorCount = 0;
						audioService.setPausedByUser(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent)
						{
							audioService.errorCount = 0;
							audioService.setPausedByUser(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				break;
			// The current track is also sought back to 0. The cache value is zeroed whenever the
			// cache service is bound, and the list redraws only after a change.
			case CONTEXT_GROUP_RESET:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.errorCount = 0;
						audioService.setPausedByUser(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemValue(playlist.getUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemValue(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
        }
		return true;
	}

	/**
	 * Example: title Song, album A, no artist, year 1999 gives Song (A, 1999), and a remote item
	 * adds a space and its URI. Without a title the URI alone is used and the other fields are
	 * skipped. The result is always passed through the listening_to format.
	 */
	private String buildTrackText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String name = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasName = name != null && name.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasName)
			{
				text = name;
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					text += ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Defaults to row 0 when nothing was stored.
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible.
	 * Player state and current index are saved alongside it.
	 */
	private void saveListPosition()
	{
		int index = 0;
		if (layoutManager != null)
		{
			index =  layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True while the service holds this activity's logical playlist, whether playing, paused or
	 * stopped. Most controls and broadcasts are ignored otherwise.
	 */
	private boolean isPlayingQueue()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Sets the list's current index even without a service, but reads the item from the adapter,
	 * so the adapter must hold this same list. With a service, it hands over the list, starts
	 * playback at the position, then binds when not bound or updates the controls. titleView is
	 * cleared so the title is looked up again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setPausedByUser(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.sytatix.app.extra.TRACK_INDEX", position);
				startService(playIntent);
				titleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateControls();
			}
		}
	}
	
	private boolean isNewLastBadHtml(String uri)
	{
		// A null URI counts as not new, which sends the live-stream path straight to title-only
		// info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the task references on the calling thread and does the dialog work in a posted
	 * runnable. With metadata other than the TrackMetadata2.empty() reference, the title becomes
	 * the item title, a blank line and the metadata description, and the shoutcast section lists
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are blanked so those sections hide.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO);
						String description = "";
						final String separator = System.getProperty("line.separator");
						boolean online = false;
						int peakListeners = 0;
						int currentListeners = 0;
						int maxListeners = 0;
						int uniqueListeners = 0;
						int bitrate = 0;
						if (metadata != null && metadata != TrackMetadata2.empty())
						{
							description = metadata.getDescription();
							if (description.length() > 0)
								description = item.title + separator + separator + description;
							else
								description = item.title;
							trackInfoTitle = description;
							online = metadata.online != 0;
							peakListeners = metadata.peakListeners;
							maxListeners = metadata.maxListeners;
							currentListeners = metadata.currentListeners;
							uniqueListeners = metadata.uniqueListeners;
							bitrate = metadata.bitrate;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						if (metadata != null && metadata != TrackMetadata2.empty())
						{
							trackInfoShoutcast = (online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
														+ separator
														+ getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
														+ separator
														+ getString(R.string.metadata_peak_listeners, peakListeners)
														+ separator
														+ getString(R.string.metadata_max_listeners, maxListeners)
														+ separator
														+ getString(R.string.metadata_bitrate, bitrate);
						}
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO);
						isNewLastBadHtml(item.uri);
					}
				}
			);
	}
	/**
	 * Without a menu item yet, the request is remembered in progressWanted and carried out by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWanted = false;
		}
		else
			progressWanted = true;
	}
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		progressWanted = false;
	}
   /**
    * The seek bar maximum is set to the track duration, and the title is replaced only when none
    * is shown or it is the no_track placeholder. The seek listener is set again on each call, and
    * it seeks only while the service holds this list. When the service does not hold this list,
    * all controls reset to the stopped state.
    */
   private void updateControls()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null &&
				isPlayingQueue())
			{
				seekBar.setEnabled(true);
				if (audioService.hasMedia())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced when no title view is cached, no text is stored, or
					// the no_track text is shown, so a title set by a later broadcast is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String current;
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						current = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						current = "0:00";
					}
					setCurrentTime(current);
					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts progressUpdater, which keeps posting itself while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingQueue())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Service absent or holding another list: controls return to the stopped state
				// with the no_track title, and the list redraws.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible. Playback of another list counts as not playing, so
	 * this screen then shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingQueue();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	/**
	 * Registers a list built without track data with the manager, carrying the id, source, modes
	 * and className, then asks it to fill the list from the four resource arrays and save it to
	 * the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and the spinner is shown meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.sytatix.app.Audio616312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616312_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio616312/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio616312_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILES_RES_ID",
								R.array.Audio616312_track_files);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.TITLES_RES_ID",
								R.array.Audio616312_track_titles);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Audio616312_track_descriptions);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								R.array.Audio616312_track_types);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME",
								"Audio616312_playlist.json");
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	/**
	 * maxAge is in milliseconds; onCreate passes 0 while track info is active, otherwise a day, as
	 * onRestart does. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.sytatix.app.Audio616312.PlaylistManager.action.LOAD", null, this, Audio616312_PlaylistManager.class);
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.FILENAME", "Audio616312_playlist.json");
		intent.putExtra("com.sytatix.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Reconciles cache entries with the files on disk and with playback. isCancelled() is checked
	 * before each item. onPostExecute redraws the list only when something changed and the task
	 * was not cancelled.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, services and list view the task reads.
		 */
		Audio616312 activity;

		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean changed = false;
			int index = 0;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = CachePrefs.isCacheAvailable();
				boolean backgroundDownload = CachePrefs.isBackgroundDownload();
				boolean isCurrentList = false;
				AudioItem currentTrack = null;
				if (activity.audioService != null)
				{
					// When the service holds a different list, currentTrack is AudioItem.empty();
					// isCurrentTrack then matters only together with isCurrentList, which is
					// false.
					isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isCurrentList)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();
					int len = activity.playlist.size();
					for(; index < len && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String itemPath = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);
						
						if (activity.audioCacheService.hasItem(itemPath))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
							if (cacheItem.hasLocalFile)
							{
								// exists is false whenever the cache is not available. A flagged
								// entry is then unflagged even if its file is still present.
								boolean exists = cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
																	? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
																	: false);
								if (!exists)
								{
									activity.audioCacheService.setItemFlag(itemPath, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// A downloaded entry without the local-file flag gets the flag
								// when its file exists and drops to status NONE when it does not;
								// either way the list is marked changed.
								boolean exists = cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
																	? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
																	: false);
								if (exists)
								{
									activity.audioCacheService.setItemFlag(itemPath, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status status = cacheItem.status;

							// Queued entries are downloaded here only when background download is
							// on; entries marked playing or streaming that are not the service's
							// current track in this list are set to STOPPED.
							if (backgroundDownload && status == CacheItem.Status.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadFile(item.uri);
							}
							else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
							{
								if (!isCurrentList || !isCurrentTrack)
								{
									activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track in this list gets STREAMING, PLAYING or
						// PAUSED from the service state; a stopped service leaves it unchanged.
						if (isCurrentList && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.STREAMING);
								else
									activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, and playback statuses stay as
					// stored.
					int len = activity.playlist.size();
					for(; index < len && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String itemPath = item.uri;
						if (activity.audioCacheService.hasItem(itemPath))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
							if (cacheItem.hasLocalFile)
							{
								boolean exists = cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
																	? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
																	: false);
								if (!exists)
								{
									activity.audioCacheService.setItemFlag(itemPath, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean exists = cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
																	? new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
																	: false);
								if (exists)
								{
									activity.audioCacheService.setItemFlag(itemPath, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task does not touch the list; otherwise the list redraws only when
			// doInBackground reported a change.
			if (isCancelled())
				return;
			if (result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist. valueOf
	 * throws when the state extra is missing or is not a PlaybackState name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingQueue())
				return;
			if ("com.sytatix.app.broadcast.STATE_CHANGED".equals(action))
			{
				String stringState = intent.getStringExtra("com.sytatix.app.extra.STATE");
				intent.getIntExtra("com.sytatix.app.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
				switch (state)
				{
					// Preparing shows the pause button before playback starts and resets the time
					// display to 0:00.
					case Preparing:
						if (audioService != null)
						{
							String mediaTitle = audioService.getNowPlayingText();
							setTrackTitle(mediaTitle);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						// reset time view
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						{
							// updateControls sets the seek bar maximum and restarts
							// progressUpdater for the new playback.
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
						}
						break;
					case Paused:
						// The play button returns and the time view starts blinking.
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						{
							// A stopped service blanks any real title but keeps the no_track text.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.sytatix.app.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored while seekBar is null, as after onStop.
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.sytatix.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.sytatix.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.sytatix.app.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track; a non-empty text arriving while the
				// service is Stopped and a real title is shown becomes an empty title.
				if (null == nowPlayingText || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState serviceState = audioService.getState();
					if (serviceState == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.sytatix.app.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.sytatix.app.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it as is.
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

}
