/*
 * Handles a result with no media: it closes Audio371446's progress dialog 3 and shows a long toast
 * instead of an info dialog.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.widget.Toast;

final class Audio371446TrackInfoError
  implements Runnable
{
  final Audio371446 audio;

  Audio371446TrackInfoError(Audio371446 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
