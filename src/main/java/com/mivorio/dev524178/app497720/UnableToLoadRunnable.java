/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable
{
	final Audio71933 audio;

	UnableToLoadRunnable(Audio71933 p_Audio)
	{
		audio = p_Audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
