package com.caldalix.ncstrapmusicstreaming;

final class Audio371446StreamTrackInfo
  implements Runnable
{
  final Audio371446 audio;
  final AudioItem item;

  Audio371446StreamTrackInfo(Audio371446 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a TrackInfo with no metadata, except that prepareDisplay runs before the fields
    // are set instead of after.
    this.audio.removeDialog(3);
    Audio371446.resetState(this.audio);
    Audio371446.prepareDisplay(this.audio);
    this.audio.itemTitle = this.item.title;
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.genre = "";
    this.audio.imageUrl = "";
    this.audio.duration = this.item.duration;
    Audio371446.updateDisplay(this.audio);
    this.audio.infoLoaded = true;
    this.audio.showDialog(2);
  }
}
