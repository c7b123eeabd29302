package com.sytatix.app;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks. A screen holds its running task as a BackgroundTask and
 * stops it with cancel(true). As with any AsyncTask, the result reaches onPostExecute on the main
 * thread, and not at all once the task has been cancelled.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Connect and read timeout of the tasks' HTTP requests, in milliseconds. */
	static final int TIMEOUT = 15000;
}
