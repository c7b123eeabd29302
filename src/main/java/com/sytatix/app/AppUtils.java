/*
 * Finds the app's display name, from its label resource when there is one.
 */
package com.sytatix.app;

import android.content.Context;

/**
 * The app's name, for the share texts that have no track to name.
 */
public final class AppUtils
{
	private AppUtils()
	{
	}

	/** The id of the app's name (its label resource), 0 when the label is not a resource. */
	public static int getAppNameId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameId)
	{
		// A nameId of 0, meaning a label given as plain text, falls back to the label the package
		// manager loads.
		if (nameId > 0)
			return context.getString(nameId);
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
