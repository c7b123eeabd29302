package com.sytatix.app;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sytatix.stubs.MediaHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the screens' tests and the README's start share: Phone plays Android's part for the app's
 * services (Robolectric does not deliver startService / bindService by itself), and screenText
 * tells what a screen shows. The screens' tests extend it: each test opens the screen A with the
 * playback service bound, and the steps the four screens take alike are here.
 */
public abstract class ScreenTestSupport<A extends Activity>
{
	/** Every data source plays for this long (the device's part). */
	public static final int TRACK_MS = 30000;

	/**
	 * Builds the screen in open and is compared with the target of the notification's intent.
	 */
	private final Class<A> screenClass;
	protected Phone phone;
	protected AudioService service;
	/**
	 * Set only by open; tearDown checks activity to learn whether a screen was ever opened.
	 */
	protected ActivityController<A> controller;
	protected A activity;
	/** The stand-in media server, answering as the HTTP proxy, once a test starts it. */
	protected MediaHostStandIn standIn;

	protected ScreenTestSupport(Class<A> screenClass)
	{
		this.screenClass = screenClass;
	}

	@Before
	public void setUpPhone()
	{
		phone = new Phone();
		// Bound before the screen opens, so the instance the screen binds to is the one the tests
		// read.
		service = phone.bindable(AudioService.class);
	}

	/** Statics outlive a test (LocalBroadcastManager's receivers, AudioService's instance): the screen and the services go with it. */
	@After
	public void tearDown()
	{
		// Skipped when no screen was opened, or when restart or a close already destroyed it.
		if (activity != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		// Runs after the screen is destroyed, so whatever its closing does still finds the
		// services alive.
		phone.shutDown();
		if (standIn != null)
			standIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the stand-in (anew, if one runs) with the live stream on streamPort, as the HTTP proxy. */
	protected void startStandIn(int streamPort) throws Exception
	{
		if (standIn != null)
			standIn.stop();
		// The File is relative, so it resolves against the working directory the tests run in.
		standIn = new MediaHostStandIn(new File("src/main/assets"), 0, streamPort, 32);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
	}

	protected void open(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so the screen is showing
		// when open returns.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		activity = controller.get();
	}

	/**
	 * Opens the screen fresh and plays Android's part until nothing more is started: an expandable
	 * playlist is loaded or expanded, and a fresh launch plays the first track. Returns the intents handed on.
	 */
	protected List<Intent> openPlaying()
	{
		open(new Intent(Intent.ACTION_MAIN));
		return phone.deliver();
	}

	/** Closes the screen (handing on what its closing starts) and opens it fresh. */
	protected void restart()
	{
		// Closes in lifecycle order and delivers what closing starts, so those intents do not mix
		// into what openPlaying returns.
		controller.pause().stop().destroy();
		phone.deliver();
		openPlaying();
	}

	/** Closes the screen while it plays; returns the intent its notification opens it with. */
	protected Intent closeAndTakeTheNotificationIntent()
	{
		// Read while the screen is still open, from the notification AudioService last showed in
		// the foreground.
		PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
		controller.pause().stop().destroy();
		phone.deliver();
		// getSavedIntent gives the intent wrapped in the PendingIntent, the one the notification
		// would open the screen with.
		return shadowOf(content).getSavedIntent();
	}

	protected void click(int id)
	{
		activity.findViewById(id).performClick();
		// Delivered after every gesture, so services the click started have run before the test
		// checks.
		phone.deliver();
	}

	protected void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		phone.deliver();
	}

	protected void tapRow(int position)
	{
		row(activity, position).performClick();
		phone.deliver();
	}

	protected String currentTitle()
	{
		// Throws NullPointerException when the service has no current item.
		return service.getCurrentItem().title;
	}

	/** Drags the seek bar to ms, as the user does; its range is the track's length. */
	protected void seekTo(int ms)
	{
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The range equals TRACK_MS because Phone reports every source as 30000 ms long.
		assertEquals(TRACK_MS, seekBar.getMax());
		// Calls the listener with fromUser true, as a drag does; setProgress would report the
		// change as not coming from the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
		idleMain();
	}

	/** The toolbar's options menu, prepared as it is each time it opens. */
	protected Menu preparedOptionsMenu()
	{
		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Called by hand so checked states follow the service's current modes, as the shuffle and
		// repeat check does after a restart.
		activity.onPrepareOptionsMenu(options);
		return options;
	}

	/** The text of the share intent the screen started last. */
	protected String sharedText()
	{
		// getNextStartedActivity removes the intent from the shadow's queue, so each call reads
		// the next one; it fails with NullPointerException when nothing was started.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Asks the row's track info (context menu group 6) and returns the dialog's visible texts, "|"
	 * after each. Each screen has its own showingTrackInfo field, which tells that the dialog shows.
	 */
	protected String trackInfo(int position) throws InterruptedException
	{
		// Reset first so the wait below sees the dialog of this request, not one shown earlier.
		ReflectionHelpers.setField(activity, "showingTrackInfo", false);
		selectContextItem(activity, contextMenu(activity, position), 6);
		// The dialog can follow background work, so the main looper is idled until the flag turns
		// true.
		waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "showingTrackInfo"), "the track info of row " + position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
		{
			TextView view = (TextView) dialog.findViewById(id);
			// Hidden fields are left out, so a track without an artist gives, say,
			// "Title|Description|".
			if (view.getVisibility() == View.VISIBLE)
				text.append(view.getText()).append('|');
		}
		dialog.dismiss();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on
		// every showDialog, so the next one is made anew
		activity.removeDialog(2);
		return text.toString();
	}

	/** The user's answer on the system's write-settings screen. */
	protected void writeSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), mode);
	}

	/**
	 * Through the prompts: picks the row's sound entry (context menu group 1 ringtone, 2
	 * notification, 3 alarm) while writing settings is not allowed, and goes through both prompts:
	 * the explanation's OK opens the system's write-settings screen, where the user allows it; then
	 * the storage permission is asked and granted. SetRingtoneService then sets the sound.
	 */
	protected void setSoundThroughThePrompts(int position, int group)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage reported mounted and writing settings denied, the entry has to pass through
		// both prompts.
		writeSettings(AppOpsManager.MODE_ERRORED);
		selectContextItem(activity, contextMenu(activity, position), group);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result returns, so the screen finds the setting granted when it
		// checks again.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Result code 0 is Activity.RESULT_CANCELED; the next assertion expects the screen to ask
		// for the storage permission anyway, on the strength of the mode set just above.
		shadowOf(activity).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Granted in the shadow, then the screen's callback is called with the request code it
		// used.
		shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The first intent delivered after the grant must start SetRingtoneService.
		assertEquals(SetRingtoneService.class.getName(), phone.deliver().get(0).getComponent().getClassName());
		// The default sound for the group's type must now be set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, ringtoneType(group)));
	}

	/** Once both permissions are held: the row's sound entry goes straight to SetRingtoneService. */
	protected void setSoundAtOnce(int position, int group)
	{
		selectContextItem(activity, contextMenu(activity, position), group);
		List<Intent> started = phone.deliver();
		// Exactly one start: with both permissions held, no prompt and no other service comes
		// first.
		assertEquals(1, started.size());
		assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, ringtoneType(group)));
	}

	/** The RingtoneManager type that the context menu's sound group sets. */
	private static int ringtoneType(int group)
	{
		// Group 1 is the ringtone, 2 the notification, and any other group, such as 3, the alarm.
		if (group == 1)
			return RingtoneManager.TYPE_RINGTONE;
		return group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	/** the screen opens with its title, no track and the Play button; returns the screen's text. */
	protected String openAtNoTrack(String title)
	{
		// Nothing is delivered here, so no playback has started and the times read "0:00 / 0:00".
		open(new Intent(Intent.ACTION_MAIN));
		String screen = screenText(activity);
		assertTrue(screen, screen.startsWith("title: " + title + "\n"));
		assertTrue(screen, screen.contains("track: No track  0:00 / 0:00"));
		assertTrue(screen, screen.contains("[Play]") && !screen.contains("[Pause]"));
		return screen;
	}

	/** Of a playlist that is not expandable: no manager is started and there is no refresh item. */
	protected void notExpandable(String screen)
	{
		assertFalse(screen, screen.contains("[Refresh]"));
		// Any start other than AudioService, such as a playlist manager, fails the check.
		for (Intent started : phone.deliver())
			assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
	}

	/** a fresh launch plays the first track, marked in the list. */
	protected void playsTheFirstTrack(String title)
	{
		assertTrue(service.isPlaying());
		assertEquals(title, currentTitle());
		// The row appears as " * 0. " + title, the form screenText gives the activated row.
		assertTrue(screenText(activity), screenText(activity).contains(" * 0. " + title));
	}

	/** a tap on the row plays it; the row is marked and the Pause button shows. */
	protected void tapOnARowPlaysIt(int position, String title)
	{
		tapRow(position);
		assertTrue(service.isPlaying());
		assertEquals(title, currentTitle());
		String screen = screenText(activity);
		// The marker takes the tapped position, e.g. " * 3. Title", and the Pause button must
		// show.
		assertTrue(screen, screen.contains(" * " + position + ". " + title) && screen.contains("[Pause]"));
	}

	/** From the first track playing: pause, play, next (the second track), prev, seek to 0:12, stop. */
	protected void playPausePrevNextStopAndSeek(String first, String second)
	{
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screenText(activity).contains("[Play]"));
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals(second, currentTitle());
		click(R.id.prev);
		assertEquals(first, currentTitle());

		// The check allows up to a second past the 12000 ms target; "0:12" is 12000 ms as minutes
		// and seconds.
		seekTo(12000);
		assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 12000 && service.getPosition() < 13000);
		assertEquals("0:12", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(screenText(activity).contains("[Play]"));
	}

	/**
	 * Shuffle from its indicator, repeat one from its indicator and repeat all from the menu;
	 * after a restart the menu shows both and the playlist keeps them; shuffle off from the menu.
	 */
	protected void shuffleAndRepeatFromIndicatorsAndMenusAreKept()
	{
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The restart must keep both modes: the menu shows them checked and the service's playlist
		// still holds them.
		restart();
		Menu options = preparedOptionsMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
	}

	/** the menu shares what plays (playing: the text after "Listening to "), a row's entry shares that row. */
	protected void shareFromTheMenuAndFromARow(String playing, int position, String row)
	{
		menu(R.id.share);
		// The menu's share text is "Listening to " plus what plays; a row's share uses that row
		// instead.
		assertEquals("Listening to " + playing, sharedText());
		shareRow(position, row);
	}

	protected void shareRow(int position, String row)
	{
		selectContextItem(activity, contextMenu(activity, position), 4);
		assertEquals("Listening to " + row, sharedText());
	}

	/**
	 * A stream whose track info failed shows only the playlist's texts, and asking again starts
	 * no fetch (the screen's own task field, taskField) but shows the dialog at once.
	 */
	protected void aStreamThatFailedIsNotFetchedAgain(int position, String info, String taskField) throws InterruptedException
	{
		// The first request fetches and fails, so the dialog holds only the playlist's texts.
		assertEquals(info, trackInfo(position));
		selectContextItem(activity, contextMenu(activity, position), 6);
		// On the second request the screen's task field stays null, meaning no fetch was started.
		assertNull("no fetch is started", ReflectionHelpers.getField(activity, taskField));
		idleMain();
		// After one idle the dialog already shows, since nothing runs in the background.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "showingTrackInfo"));
	}

	/**
	 * The notification of the tapped row reopens this screen; playback goes on and is not
	 * restarted. Returns the intents handed on after reopening.
	 */
	protected List<Intent> theNotificationReopensTheScreenWithoutRestartingPlayback(int position, String title)
	{
		tapRow(position);
		Intent reopen = closeAndTakeTheNotificationIntent();
		assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
		open(reopen);
		List<Intent> handed = phone.deliver();
		for (Intent intent : handed)
			assertFalse("playback is not restarted", service.getPlayAction().equals(intent.getAction()));
		assertTrue(service.isPlaying());
		assertEquals(title, currentTitle());
		assertTrue(screenText(activity), screenText(activity).contains(" * " + position + ". " + title));
		return handed;
	}

	/** Whether the current-time view hides at some tick within two seconds. */
	protected static boolean blinks(TextView time)
	{
		boolean hidden = false;
		// Eight ticks of 250 ms advance the main looper's clock by two seconds; a hide at any tick
		// stays counted.
		for (int i = 0; i < 8; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			hidden |= time.getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	public static void idleMain()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work such as AsyncTasks included). */
	public static void waitUntil(java.util.function.BooleanSupplier condition, String what) throws InterruptedException
	{
		// Up to 500 rounds of a 10 ms sleep, about five seconds: the sleep lets background threads
		// finish, and the idle runs what they post to the main thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idleMain();
		}
		// Checked once more after the last round, so a condition met on the final idle does not
		// time out.
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting for " + what);
	}

	/** The row's context menu, as a long press builds it (through the row's adapter listener). */
	public static ContextMenu contextMenu(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Scrolled first so the row is bound; for an unbound row findViewHolderForAdapterPosition
		// returns null and the next call fails.
		list.scrollToPosition(position);
		idleMain();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu calls the listener the row's adapter set on the view, filling the menu
		// as a long press would.
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** Selects the context menu entry of the group, as a tap on it does. */
	public static boolean selectContextItem(Activity activity, ContextMenu menu, int group)
	{
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return activity.onContextItemSelected(menu.getItem(i));
		throw new AssertionError("no context menu entry in group " + group);
	}

	public static View row(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Scrolled and idled so the row's holder exists before it is looked up.
		list.scrollToPosition(position);
		idleMain();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	public static final class Phone
	{
		public final Application app = RuntimeEnvironment.getApplication();
		/**
		 * Services kept alive between deliveries, by class; IntentServices are never kept here,
		 * since each intent gets a new one.
		 */
		private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
		/**
		 * Incremented before each start, so start ids begin at 1 and never repeat within a Phone.
		 */
		private int startId;

		public Phone()
		{
			// Every data source reports TRACK_MS as its length and no preparation delay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}

		/** Creates the service and registers its binder, so bindService connects to it. */
		public <T extends Service> T bindable(Class<T> serviceClass)
		{
			// Kept in running so deliver reuses this instance instead of building a second one.
			ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
			// Ties the component name to the binder from onBind, so the screen's bindService
			// connects to this instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
					controller.get().onBind(new Intent(app, serviceClass)));
			return controller.get();
		}

		/**
		 * Hands each started intent to its service (created on its first start; an IntentService
		 * anew for each intent, its worker run to the end and then destroyed), idling the main
		 * looper in between, until nothing more is started. Returns the intents handed on.
		 */
		public List<Intent> deliver()
		{
			List<Intent> handed = new ArrayList<>();
			// Idled first so main-thread work that starts services has run before the queue is
			// read.
			idleMain();
			Intent intent;
			// Services started while an intent is handled join the queue, so the loop runs until
			// nothing more is started.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				handed.add(intent);
				ServiceController<? extends Service> controller = running.get(serviceClass(intent));
				if (controller == null)
				{
					controller = Robolectric.buildService(serviceClass(intent), intent).create();
					// A plain service is kept for later intents; an IntentService is built anew
					// for each intent.
					if (!(controller.get() instanceof IntentService))
						running.put(serviceClass(intent), controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
				if (controller.get() instanceof IntentService)
				{
					// mServiceLooper is IntentService's private worker looper; idling it runs
					// onHandleIntent, and the service is then destroyed as Android does when its
					// queue is empty.
					Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(worker).idle();
					controller.destroy();
				}
				// Idled after each start, so broadcasts the service sent are delivered before the
				// next intent is handled.
				idleMain();
			}
			return handed;
		}

		/**
		 * Destroys the services it created. Statics outlive a test (AudioService's instance,
		 * LocalBroadcastManager's receivers), so a test ends with this and its screens destroyed.
		 */
		public void shutDown()
		{
			// Destroys the kept services only; each IntentService was already destroyed in
			// deliver.
			for (ServiceController<? extends Service> controller : running.values())
				controller.destroy();
			running.clear();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Service> serviceClass(Intent intent)
		{
			try
			{
				// The intent must name its component: an implicit intent fails with
				// NullPointerException, and an unknown class with IllegalStateException.
				return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
	}

	/** The screen as text: title, menu, controls (visible ones), rows ("*" marks the current one). */
	public static String screenText(Activity activity)
	{
		StringBuilder text = new StringBuilder();
		// The first line reads "title: " plus the screen's title, e.g. "title: X\n", which
		// openAtNoTrack checks.
		text.append("title: ").append(activity.getTitle()).append('\n');
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			Menu menu = toolbar.getMenu();
			text.append("menu:");
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).isVisible())
					text.append(" [").append(menu.getItem(i).getTitle()).append(']');
			text.append('\n');
		}
		// The track line reads like "track: No track  0:00 / 0:00", with two spaces before the
		// times.
		text.append("track: ").append(text(activity, R.id.track_title)).append("  ")
				.append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (seekBar != null)
			text.append("  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
					.append(seekBar.isEnabled() ? "" : " (disabled)");
		text.append("\ncontrols:");
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat })
		{
			View button = activity.findViewById(id);
			// Only visible controls appear, each named by its content description, e.g. "[Play]".
			if (button != null && button.getVisibility() == View.VISIBLE)
				text.append(" [").append(button.getContentDescription()).append(']');
		}
		text.append('\n');
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows attached as children appear, so rows scrolled out of view are missing.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// An activated row starts with " * ", others with three spaces, then the adapter
			// position, e.g. " * 0. Title".
			text.append(row.isActivated() ? " * " : "   ").append(list.getChildAdapterPosition(row)).append(". ")
					.append(((TextView) row.findViewById(android.R.id.text1)).getText());
			TextView description = (TextView) row.findViewById(android.R.id.text2);
			// A visible description follows the title after " - ".
			if (description != null && description.getVisibility() == View.VISIBLE)
				text.append(" - ").append(description.getText());
			text.append('\n');
		}
		return text.toString();
	}

	private static CharSequence text(Activity activity, int id)
	{
		TextView view = (TextView) activity.findViewById(id);
		// An absent view gives "", so screens without a time or title view still produce text.
		return view != null ? view.getText() : "";
	}
}
