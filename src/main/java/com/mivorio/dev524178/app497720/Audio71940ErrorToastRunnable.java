/*
 * Runnable that closes the dialog with id 3 and shows a long toast saying the track info could not
 * be fetched, for posting to the Audio71940 screen.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71940ErrorToastRunnable implements Runnable
{
    final Audio71940 outer;
    
    Audio71940ErrorToastRunnable(final Audio71940 audio71940)
    {
        super();
        this.outer = audio71940;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
