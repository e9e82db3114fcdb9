/*
 * Handles a track-info error for Audio71932 by removing dialog 3 and showing a long toast. The
 * trackInfo fields and trackInfoShowing stay as they were.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class Audio71932ErrorToastRunnable
  implements Runnable
{
  final Audio71932 outer;

  Audio71932ErrorToastRunnable(Audio71932 audio71932)
  {
    this.outer = audio71932;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // This closes dialog 3.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
