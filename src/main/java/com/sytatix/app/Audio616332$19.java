package com.sytatix.app;

import android.widget.Toast;

final class Audio616332$19 implements Runnable {
        final Audio616332 owner;

        Audio616332$19(Audio616332 s)
        {
            owner = s;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is closed before the failure toast appears.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    
}
