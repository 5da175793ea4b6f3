/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread. A
 * CANCEL request is acted on earlier, in onStartCommand on the main thread. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so the static is… helpers can query progress
 * from other components. Results go out as local broadcasts. The loaded or expanded playlist is
 * kept in the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND
 * or setPlaylist left there.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371968_PlaylistManager extends IntentService {
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD, EXPAND
    * and setPlaylist replace it.
    */
   private static Playlist currentPlaylist;
   /**
    * Kept in a field, like expander, so main-thread code in onStartCommand and onDestroy can
    * cancel the work onHandleIntent is doing.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only ever set to true here; a new service instance starts with false.
    */
   private volatile boolean cancelled;
   /**
    * LocalBroadcastManager delivers only to receivers registered in this app's process.
    */
   private LocalBroadcastManager broadcaster;

   public Audio371968_PlaylistManager() {
      super("Audio371968_PlaylistManager");
      // UNKNOWN lives only in the field; nothing is written to preferences until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Skipped while SAVING, because then the loader is the one savePlaylist created, and a save
      // in progress is not told to cancel.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   public static String getActionPrefix() {
      // Action and broadcast names begin with this prefix, but the extra keys use a shorter prefix
      // without the Audio371968 part, so receivers must use those exact keys.
      return "com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.";
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
      // loader or expander still busy on the worker thread; the queued CANCEL intent itself does
      // nothing in onHandleIntent.
      if(intent != null && "com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename check, so a null or empty filename moves the
            // status from LOADING straight to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day. createLoadIntent passes 0, which turns the age
            // check off.
            long maxAgeMillis = intent.getLongExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after loading, so a playlist read just before a cancel is
               // thrown away and an ERROR broadcast goes out with CANCELLED_LOADING.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast, so receivers that call
                     // getPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcaster.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME", filename);
               this.broadcaster.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setPlaylist call during expansion does not change the
            // playlist being expanded.
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               // A missing extra yields 0, which is not a valid resource id, so callers must
               // supply all four array ids.
               int filesResId = intent.getIntExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off, but a null one passes this check. With the
               // flag set, savePlaylist(expanded, null) then ends in ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Stored in the field before expand runs, so a CANCEL or onDestroy during the
                     // expansion can call cancel on it.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.title = playlist.title;
                        this.expander.artwork = playlist.artwork;
                        this.expander.description = playlist.description;
                        this.expander.trackTypes = playlist.trackTypes;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancel that lands during expand discards the result even if build returned a
               // playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  // EXPANDED is recorded before AudioService is notified and before the broadcast.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist. currentPlaylist is swapped to it
                  // below.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcaster.sendBroadcast(expandedIntent);
                  }

                  // Saving runs inside the same intent, so the status moves on from EXPANDED to
                  // SAVING and then SAVED or ERROR_SAVING after the EXPANDED broadcast has gone
                  // out.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            } else {
               // With no current playlist there is neither a filename nor an id to report, so the
               // ERROR broadcast carries only STATUS.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
         } else {
            if("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.SAVE".equals(action)) {
               // If currentPlaylist is null or the filename is missing, savePlaylist reports
               // ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               Playlist playlist = currentPlaylist;
               String filename = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME");
               this.savePlaylist(playlist, filename);
               return;
            }

            if("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancellation is handled in onStartCommand.
            }
         }
      }

   }

   /**
    * Returns null unless the file reads cleanly and is fresh. A read that failed without an
    * exception sets ERROR_LOADING; a cancelled read sets no new status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Each load gets a fresh loader, stored in the field so a cancel can reach it.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            // now is taken before the load, so the time the read takes does not count towards the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = now - this.loader.lastModified;
               // With a one-day maximum (86,400,000 ms), a file modified two days earlier has age
               // 172,800,000 and is STALE. A modification time in the future gives a negative age
               // and is also STALE. A maximum of 0 or less skips the check.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist here, before onHandleIntent sends the
                  // PLAYLIST_LOADED broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if(this.loader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reports ERROR_SAVING for a null playlist, a null or empty filename, or an IOException while
    * writing. Only a successful write sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Stored in the field while the status is SAVING, so onDestroy leaves it alone; a CANCEL
         // in onStartCommand still sets its cancelMode.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // Each status change is written to this preferences file, under the key STATUS, as the
      // constant's name.
      SharedPreferences preferences = this.getSharedPreferences("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            // commit() writes synchronously, so getStatus in other components sees the new value
            // as soon as this returns.
            editor.commit();
         }
      }

   }

   /**
    * Reports UNKNOWN when nothing has been stored yet; otherwise it maps the name written by
    * setStatus back to its constant.
    */
   private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * These helpers read the persisted status, so any component with a ContextWrapper can check
    * progress without a reference to the service. The value stays as last written after the
    * service stops.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit intent for this service, meant for startService. Callers of this helper
    * cannot choose a maximum age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.action.LOAD", null, context, Audio371968_PlaylistManager.class);
      loadIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * STATUS comes from the current field value, so setStatus must run before this call; FILENAME
    * and PLAYLIST_ID are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.caldalix.ncstrapmusicstreaming.Audio371968.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(errorIntent);
   }
}
