/*
 * Hands a bound client its service through serviceRef, whose get() gives null once the service has
 * been collected.
 */
package com.sytatix.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind. It holds its service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public AudioServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
