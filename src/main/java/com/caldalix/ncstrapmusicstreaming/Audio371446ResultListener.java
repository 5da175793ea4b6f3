/*
 * Passes one track's MediaResolver outcome back to its Audio371446: each result goes to
 * processResult, and failure messages are kept in lastError.
 */
package com.caldalix.ncstrapmusicstreaming;

final class Audio371446ResultListener
  implements MediaResolver.ResultListener
{
  final Audio371446 audio;
  final AudioItem item;

  Audio371446ResultListener(Audio371446 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(MediaResult result)
  {
    Audio371446.processResult(this.audio, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // MediaResolver.resolve calls onError with -1 or -3 before it calls onResult, so lastError is
    // already set when processResult receives the result with no media.
    if ((code == -3) || (code == -1))
      this.audio.lastError = message;
  }
}
