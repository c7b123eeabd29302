/*
 * Turns milliseconds into minutes and seconds, with no hour field.
 */
package com.sytatix.app;

import java.util.Locale;

/**
 * Formats a track position or duration for the time views.
 */
public class TimeFormatter {
	/** Milliseconds as "m:ss", for example 75000 as "1:15". */
	public static String format(int ms) {
		// Truncates: 1999 ms gives "0:01".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
