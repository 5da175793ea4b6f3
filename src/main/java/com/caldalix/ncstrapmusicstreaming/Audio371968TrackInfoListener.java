/*
 * Receives fetched track info for an AudioItem and copies it into Audio371968. The title and
 * description come from the item, and artist, album and genre come from the TrackInfo. The display
 * is then updated, infoReady is set and dialog 2 is shown.
 */
package com.caldalix.ncstrapmusicstreaming;

final class Audio371968TrackInfoListener implements TrackInfoListener {
   final Audio371968 audio;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio371968.resetState(this.audio);
      this.audio.trackTitle = this.item.title;
      // A null TrackInfo still completes the flow: artist, album and genre become empty strings
      // rather than null, so the display code gets strings either way.
      if(trackInfo != null) {
         this.audio.trackArtist = trackInfo.artist;
         this.audio.trackAlbum = trackInfo.album;
         this.audio.trackGenre = trackInfo.genre;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
      }
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;

      Audio371968.updateDisplay(this.audio);
      this.audio.infoReady = true;
      // prepareDisplay runs here after updateDisplay and after infoReady is set, just before
      // dialog 2 opens.
      Audio371968.prepareDisplay(this.audio);
      this.audio.showDialog(2);
   }

   Audio371968TrackInfoListener(Audio371968 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
}
