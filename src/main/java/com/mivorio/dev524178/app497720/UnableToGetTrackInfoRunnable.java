/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as the toast's context.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio71937 owner;

	UnableToGetTrackInfoRunnable(Audio71937 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
