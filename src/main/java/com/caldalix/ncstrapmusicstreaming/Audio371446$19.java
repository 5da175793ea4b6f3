package com.caldalix.ncstrapmusicstreaming;

import android.widget.Toast;

final class Audio371446$19
  implements Runnable
{
  final Audio371446 audio;

  Audio371446$19(Audio371446 paramAudio371446)
  {
    this.audio = paramAudio371446;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast appears.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
