/*
 * Moves a stream item's own title and description into the Audio371968 track fields and blanks the
 * other tags. It removes dialog 3, resets and prepares the display, fills the fields, updates the
 * display and then shows dialog 2.
 */
package com.caldalix.ncstrapmusicstreaming;

final class Audio371968StreamTrackInfo implements Runnable {
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio371968.resetState(this.audio);
      Audio371968.prepareDisplay(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio371968.updateDisplay(this.audio);
      // infoReady turns true only after updateDisplay has run on the new fields, and before dialog
      // 2 opens.
      this.audio.infoReady = true;
      this.audio.showDialog(2);
   }

   final Audio371968 audio;
   final AudioItem item;

   Audio371968StreamTrackInfo(Audio371968 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
}
