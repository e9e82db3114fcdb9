package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71935$19 implements Runnable {
	final Audio71935 this$0;

	Audio71935$19(Audio71935 audio) {
		this.this$0 = audio;
		
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		int getTrackInfoFailedMsgLongDuration = 1;
		Toast.makeText(this$0, R.string.unable_to_get_track_info, getTrackInfoFailedMsgLongDuration).show();
	}
	
}
