/*
 * Helpers that read attribute values from a context's theme. wrapTheme lets callers read another
 * theme's values: resolveResourceId(context, R.attr.toolbar_theme) gives a theme id, wrapTheme
 * applies it, and getPrimaryColor then reads from the wrapped context.
 */
package com.sytatix.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and styles from themes: the screens take their control colors from the theme that
 * R.attr.toolbar_theme names.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the attribute points at in the context's theme, or 0. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference chain is followed and resourceId is the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context wrapTheme(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text color: what stands on its toolbar. */
	public static int getPrimaryColor(Context context)
	{
		return getColorAttr(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text color, or fallback when the theme has none. */
	public static int getSecondaryColor(Context context, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		// hasValue tells a missing attribute apart from one that holds a colour.
		int color = a.hasValue(0) ? a.getColor(0, fallback) : fallback;
		a.recycle();
		return color;
	}

	/** The color the attribute holds in the context's theme, or 0. */
	public static int getColorAttr(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Unlike getSecondaryColor, a missing attribute gives 0, with no fallback.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
