/*
 * Shows one fixed playlist's track titles and, on a tap, that track's info. onCreate registers a
 * local receiver for the playlist manager's broadcasts before it starts the cache service and a
 * load of PLAYLIST_FILE. A tap shows progress dialog 3 and resolves the track on a new thread. The
 * handler that processResult picks then fills the package-private track fields, removes dialog 3
 * and shows dialog 2.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the tracks of its playlist: the one saved in PLAYLIST_FILE, loaded by
 * Audio371446_PlaylistManager, or the first time one expanded from the audio371446 arrays and
 * saved there. A tap on a track shows dialog 3 while the track is resolved and its tags read, then
 * its info in dialog 2.
 */
public class Audio371446 extends Activity {

    /**
     * Serves three roles: the file to load, the new playlist's id, and the file the expansion is
     * saved to. A later launch therefore loads the saved playlist.
     */
    static final String PLAYLIST_FILE = "audio371446.playlist";
    private static final String EXTRA_FILENAME = "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.FILENAME";

    String lastError;
    /**
     * Holds the last tapped track's info, shared with the handler classes. resetState empties it
     * and updateDisplay turns it into infoText.
     */
    String itemTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String imageUrl = "";
    long duration;
    boolean infoLoaded;
    /**
     * Dialog 2's text, made by updateDisplay.
     */
    private String infoText = "";
    /**
     * Holds titles in playlist order, so a list position is also the index into the playlist's
     * tracks.
     */
    private ArrayAdapter<String> trackTitles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // There is no saved playlist yet, so one is built. LOADED and EXPANDED both refill the
            // list.
            if (Audio371446_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                listTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio371446);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = findViewById(R.id.track_list);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo(Audio371446_PlaylistManager.getCurrentPlaylist().tracks.get(position)));

        IntentFilter filter = new IntentFilter(Audio371446_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio371446_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio371446_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so that its answer can't be missed; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(new Intent("com.caldalix.ncstrapmusicstreaming.AudioCache.action.START", null, this, AudioCacheService.class));
        startService(Audio371446_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_FILE;
        playlist.baseUrl = getString(R.string.audio371446_base_url);
        Audio371446_PlaylistManager.setCurrentPlaylist(playlist);
        // The four arrays give each track's file, title, description and type.
        // SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILE.
        startService(new Intent(Audio371446_PlaylistManager.ACTION_EXPAND, null, this, Audio371446_PlaylistManager.class)
                .putExtra(Audio371446_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio371446_files)
                .putExtra(Audio371446_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio371446_titles)
                .putExtra(Audio371446_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio371446_descriptions)
                .putExtra(Audio371446_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio371446_track_types)
                .putExtra(EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio371446_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void listTracks() {
        // Cleared first so that a repeated broadcast replaces the titles rather than appending
        // them again.
        trackTitles.clear();
        for (AudioItem item : Audio371446_PlaylistManager.getCurrentPlaylist().tracks)
            trackTitles.add(item.title);
    }

    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Each tap starts its own thread. If taps overlap, whichever handler runs last leaves its
        // values in the shared fields.
        new Thread(() -> MediaResolver.resolve(item.url, new Audio371446ResultListener(this, item))).start();
    }

    /**
     * Runs on the resolver's thread. No media ends in Audio371446TrackInfoError, a stream track in
     * Audio371446StreamTrackInfo; any other track's tags go to Audio371446TrackInfoListener.
     */
    static void processResult(Audio371446 audio, AudioItem item, MediaResult result) {
        TrackInfo.handOn(audio, item, result,
                new Audio371446TrackInfoError(audio), new Audio371446StreamTrackInfo(audio, item), new Audio371446TrackInfoListener(audio, item));
    }

    /**
     * Clears everything except lastError. infoLoaded stays false until a handler has filled the
     * fields.
     */
    static void resetState(Audio371446 audio) {
        audio.itemTitle = "";
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.imageUrl = "";
        audio.duration = 0;
        audio.infoLoaded = false;
        audio.infoText = "";
    }

    static void updateDisplay(Audio371446 audio) {
        // The argument order must follow the resource's placeholders. A duration of 215999 ms
        // becomes 215, because integer division drops the remainder.
        audio.infoText = audio.getString(R.string.audio371446_track_info,
                audio.itemTitle, audio.artist, audio.album, audio.genre, audio.duration / 1000);
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) makes it anew from infoText.
     */
    static void prepareDisplay(Audio371446 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached only on a dialog's first show after removal. 3 is the progress dialog, 2 the
        // info dialog, and any other id goes to Activity's default.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
