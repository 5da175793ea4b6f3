package com.caldalix.ncstrapmusicstreaming;

import android.widget.Toast;

final class Audio371968$19 implements Runnable {
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio371968 audio;

   Audio371968$19(Audio371968 audio) {
      this.audio = audio;
   }
}
