package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71936$19 implements Runnable {
	Audio71936$19(Audio71936 this$0) {
		super();

		this.outer = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast replaces dialog 2.
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio71936 outer;
}
