package com.caldalix.ncstrapmusicstreaming;

final class Audio371446$16
  implements MediaResolver.ResultListener
{
  final Audio371446 audio;
  final AudioItem item;

  Audio371446$16(Audio371446 paramAudio371446, AudioItem paramAudioItem)
  {
    this.audio = paramAudio371446;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(MediaResult paramMediaResult)
  {
    // The result goes back to the owning activity together with the item that started the request.
    Audio371446.processResult(this.audio, this.item, paramMediaResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept in lastError; other codes are dropped silently.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastError = paramString;
  }
}
