package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71938$19 implements Runnable {
    final Audio71938 this$0;

    Audio71938$19(Audio71938 audio) {
        super();
        this.this$0 = audio;
    }

	/**
	 * Dismisses dialog 3 without showing dialog 2; the user gets only a toast.
	 */
	@Override
	public void run() {
		// Update the UI
		this$0.removeDialog(3);
		Toast.makeText(
				this$0, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
