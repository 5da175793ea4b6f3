/*
 * Copies a track-info lookup into the shared Audio371446 fields: dialog 3 is removed and state
 * reset, the item's title and duration are used, and artist, album and genre come from trackInfo
 * or are blanked when it is null.
 */
package com.caldalix.ncstrapmusicstreaming;

final class Audio371446TrackInfoListener
  implements TrackInfoListener
{
  final Audio371446 audio;
  final AudioItem item;

  Audio371446TrackInfoListener(Audio371446 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio371446.resetState(this.audio);
    this.audio.itemTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.artist = trackInfo.artist;
      this.audio.album = trackInfo.album;
      this.audio.genre = trackInfo.genre;
    }
    else
    {
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.genre = "";
    }
    this.audio.imageUrl = "";
    this.audio.duration = this.item.duration;
    Audio371446.updateDisplay(this.audio);
    this.audio.infoLoaded = true;
    // Runs after infoLoaded is set, while Audio371446StreamTrackInfo calls prepareDisplay before
    // any field is set.
    Audio371446.prepareDisplay(this.audio);
    this.audio.showDialog(2);
  }
}
