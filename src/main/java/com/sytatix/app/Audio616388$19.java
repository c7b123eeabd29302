package com.sytatix.app;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the owner as the Context.
 */
final class Audio616388$19 implements Runnable {
	Audio616388$19( Audio616388 outer ) {
		super();
		owner = outer;
	}

	private final Audio616388 owner;

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
