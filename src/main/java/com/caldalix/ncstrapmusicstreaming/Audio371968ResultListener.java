package com.caldalix.ncstrapmusicstreaming;

/**
 * Result listener for a media fetch: results go to processResult for this item, and only some
 * errors are recorded.
 */
final class Audio371968ResultListener implements MediaResolver.ResultListener {
   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the error; any other code is dropped and lastError keeps its
      // previous value.
      if(code == -3 || code == -1) {
         this.audio.lastError = message;
      }

   }

   @Override
   public final void onResult(MediaResult mediaResult) {
      Audio371968.processResult(this.audio, this.item, mediaResult);
   }

   final Audio371968 audio;
   final AudioItem item;

   Audio371968ResultListener(Audio371968 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
}
