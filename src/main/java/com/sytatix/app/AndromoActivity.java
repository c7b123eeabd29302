/*
 * Base activity that builds the common frame of the playlist screens. onCreate loads the subclass
 * layout, makes its toolbar the action bar when the screen allows it, and turns on the Up arrow
 * from isParentReachable(). onPostCreate then passes the theme's primary color to
 * onToolbarSwatchReady. Subclasses supply the layout and their answers through the abstract hooks,
 * and ParentChecker can answer isParentReachable by testing whether any listed parent class loads.
 */
package com.sytatix.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate sets the content through the setContentView() hook and
 * makes the layout's toolbar the action bar; once the screen's own onCreate is done,
 * onToolbarSwatchReady gets the toolbar color (there is no image to take a swatch from, so the
 * swatch is -1 and the screen falls back to the toolbar theme). The Up arrow shows only when
 * isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	/** Class names of the screens above this one (R.array.activity_000_classes). */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	/** -1 for a color that is not known. */
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, because the toolbar is looked up inside it.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled())
			setSupportActionBar(toolbar);
		// This is null when no toolbar was installed and the theme gives no action bar, so the Up
		// arrow is then skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass onCreate, so the screen's views exist when it
		// handles the color.
		onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Called by the screens' onCreateOptionsMenu after they have inflated their menu. The base adds
	 * no items of its own; true shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
	{
		return true;
	}

	/**
	 * Tells whether a screen has a parent it can go Up to: one of getParentClassNamesArray() names a
	 * class of the app. The style names the Up arrow's look ("material").
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();
			if (parents != null)
			{
				for (String name : parents)
				{
					try
					{
						// With initialize false the class is only loaded and its static
						// initializers do not run. The first name that loads answers true, and a
						// name that fails to load is skipped.
						Class.forName(name, false, activity.getClassLoader());
						return true;
					}
					catch (ClassNotFoundException ex)
					{
					}
				}
			}
			// Also reached for a null or empty array.
			return false;
		}
	}
}
