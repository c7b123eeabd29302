package com.sytatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the screens' tests and the README's start share: Phone plays Android's part for the app's
 * services (Robolectric does not deliver startService / bindService by itself), and screenText
 * tells what a screen shows.
 */
public final class ScreenTestSupport
{
	/** Every data source plays for this long (the device's part). */
	public static final int TRACK_MS = 30000;

	private ScreenTestSupport()
	{
	}

	public static void idleMain()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work such as AsyncTasks included). */
	public static void waitUntil(java.util.function.BooleanSupplier condition, String what) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idleMain();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting for " + what);
	}

	/** The row's context menu, as a long press builds it (through the row's adapter listener). */
	public static ContextMenu contextMenu(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		idleMain();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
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
		list.scrollToPosition(position);
		idleMain();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	public static final class Phone
	{
		public final Application app = RuntimeEnvironment.getApplication();
		private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
		private int startId;

		public Phone()
		{
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}

		/** Creates the service and registers its binder, so bindService connects to it. */
		public <T extends Service> T bindable(Class<T> serviceClass)
		{
			ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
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
			idleMain();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				handed.add(intent);
				ServiceController<? extends Service> controller = running.get(serviceClass(intent));
				if (controller == null)
				{
					controller = Robolectric.buildService(serviceClass(intent), intent).create();
					if (!(controller.get() instanceof IntentService))
						running.put(serviceClass(intent), controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
				if (controller.get() instanceof IntentService)
				{
					Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(worker).idle();
					controller.destroy();
				}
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
			for (ServiceController<? extends Service> controller : running.values())
				controller.destroy();
			running.clear();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Service> serviceClass(Intent intent)
		{
			try
			{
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
			if (button != null && button.getVisibility() == View.VISIBLE)
				text.append(" [").append(button.getContentDescription()).append(']');
		}
		text.append('\n');
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; list != null && i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			text.append(row.isActivated() ? " * " : "   ").append(list.getChildAdapterPosition(row)).append(". ")
					.append(((TextView) row.findViewById(android.R.id.text1)).getText());
			TextView description = (TextView) row.findViewById(android.R.id.text2);
			if (description != null && description.getVisibility() == View.VISIBLE)
				text.append(" - ").append(description.getText());
			text.append('\n');
		}
		return text.toString();
	}

	private static CharSequence text(Activity activity, int id)
	{
		TextView view = (TextView) activity.findViewById(id);
		return view != null ? view.getText() : "";
	}
}
