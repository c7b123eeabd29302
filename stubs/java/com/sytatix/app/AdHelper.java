package com.sytatix.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's banner helper: no ad network is built into this app, so this
 * shows nothing. loadBanner hides the screen's ad slot; refresh has no banner to reload.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
