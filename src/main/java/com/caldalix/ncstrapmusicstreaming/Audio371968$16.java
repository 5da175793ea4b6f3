package com.caldalix.ncstrapmusicstreaming;

/**
 * Result listener for a media fetch: results go to processResult for this item, and only some
 * errors are recorded.
 */
final class Audio371968$16 implements MediaResolver.ResultListener {
   @Override
   public final void onError(String error, int requestId) {
      // Only request ids -3 and -1 store the error; any other id is dropped and lastError keeps
      // its previous value.
      if(requestId == -3 || requestId == -1) {
         this.audio.lastError = error;
      }

   }

   @Override
   public final void onResult(MediaResult mediaResult) {
      Audio371968.processResult(this.audio, this.item, mediaResult);
   }

   final Audio371968 audio;
   final AudioItem item;

   Audio371968$16(Audio371968 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
}
