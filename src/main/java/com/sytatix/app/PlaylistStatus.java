/*
 * Load, expand and save each have a running state and their outcomes; UNKNOWN belongs to none of
 * them.
 */
package com.sytatix.app;

/**
 * What a playlist manager is doing or last did with a playlist file. Stored by name (name() /
 * valueOf) in the managers' shared preferences and broadcasts, so the constants are exactly these.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
