/*
 * Runs when no media was found: it removes Audio371968's progress dialog 3, then reports the
 * failure in a long toast.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.widget.Toast;

final class Audio371968TrackInfoError implements Runnable {
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio371968 audio;

   Audio371968TrackInfoError(Audio371968 audio) {
      this.audio = audio;
   }
}
