/*
 * The deletions run in doInBackground, and one combined verdict reaches the optional
 * DeleteCallback in onPostExecute.
 */
package com.sytatix.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread; the callback hears on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that was already missing counts as deleted. One failure makes the result
			// false, but &= does not short-circuit, so the remaining paths are still tried. With
			// no paths at all the result is true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// With a null callback the task deletes and reports to no one.
		if (this.callback != null) {
			this.callback.onResult(success);
		}
	}
}
