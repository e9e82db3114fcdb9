package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71931$19 implements Runnable {
    final Audio71931 outer;

    Audio71931$19(Audio71931 activity) {
        outer = activity;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first, then the failure is reported with a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
