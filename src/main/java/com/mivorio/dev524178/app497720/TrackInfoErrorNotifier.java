/*
 * Runs on the owner: it closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
   final Audio71939 owner;

   TrackInfoErrorNotifier(Audio71939 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
