/*
 * Shows one fixed playlist's track titles and, on a tap, that track's info. Broadcast actions and
 * extra keys are built by appending suffixes to the manager's action prefix and to the EXTRA
 * prefix. A tap shows progress dialog 3 and resolves the track on a new thread. The handler that
 * processResult picks then fills the package-private track fields, removes dialog 3 and shows
 * dialog 2.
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
 * Audio371968_PlaylistManager, or the first time one expanded from the audio371968 arrays (whose
 * files are whole URLs) and saved there. A tap on a track shows dialog 3 while the track is
 * resolved and its tags read, then its info in dialog 2.
 */
public class Audio371968 extends Activity {

    /**
     * One name is used for loading, for the new playlist's id and for saving the expansion, so
     * later launches load the saved file.
     */
    static final String PLAYLIST_FILE = "audio371968.playlist";
    /**
     * Each extra key in expandPlaylist is this prefix plus a suffix, for example EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.";

    String lastError;
    /**
     * Holds the tapped track's info, shared with the handler classes. Both handlers leave
     * trackComment empty and copy trackDescription from the item.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    boolean infoReady;
    /**
     * Dialog 2's text, made by updateDisplay.
     */
    private String infoText = "";
    /**
     * Holds titles in playlist order, so a clicked position indexes the same playlist's tracks.
     */
    private ArrayAdapter<String> trackTitles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED, meaning nothing is saved yet, builds a playlist. Any other matching
            // broadcast relists the tracks.
            if ((Audio371968_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                listTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio371968);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = findViewById(R.id.track_list);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo(Audio371968_PlaylistManager.getPlaylist().tracks.get(position)));

        IntentFilter filter = new IntentFilter(Audio371968_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio371968_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio371968_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so that the reply isn't missed; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(new Intent("com.caldalix.ncstrapmusicstreaming.AudioCache.action.START", null, this, AudioCacheService.class));
        startService(Audio371968_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        // Unlike Audio371446, no baseUrl is set, since these files are whole URLs.
        playlist.id = PLAYLIST_FILE;
        Audio371968_PlaylistManager.setPlaylist(playlist);
        // Four parallel arrays describe the tracks. SAVE_AFTER_EXPANDING together with FILENAME
        // has the result written to PLAYLIST_FILE.
        startService(new Intent(Audio371968_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio371968_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio371968_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio371968_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio371968_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio371968_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void listTracks() {
        // Cleared first so that a later broadcast replaces the titles instead of adding them
        // twice.
        trackTitles.clear();
        for (AudioItem item : Audio371968_PlaylistManager.getPlaylist().tracks)
            trackTitles.add(item.title);
    }

    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Starts one thread per tap. If taps overlap, whichever handler runs last leaves its
        // values in the shared fields.
        new Thread(() -> MediaResolver.resolve(item.url, new Audio371968ResultListener(this, item))).start();
    }

    /**
     * Runs on the resolver's thread. No media ends in Audio371968TrackInfoError, a stream track in
     * Audio371968StreamTrackInfo; any other track's tags go to Audio371968TrackInfoListener.
     */
    static void processResult(Audio371968 audio, AudioItem item, MediaResult result) {
        // A new handler of each kind is built for every result, and handOn decides which one runs.
        TrackInfo.handOn(audio, item, result,
                new Audio371968TrackInfoError(audio), new Audio371968StreamTrackInfo(audio, item), new Audio371968TrackInfoListener(audio, item));
    }

    /**
     * Empties all track fields and infoText but leaves lastError. infoReady stays false until a
     * handler finishes.
     */
    static void resetState(Audio371968 audio) {
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = "";
        audio.infoReady = false;
        audio.infoText = "";
    }

    static void updateDisplay(Audio371968 audio) {
        // Passes six string arguments in the order the resource's placeholders expect; no duration
        // is shown here.
        audio.infoText = audio.getString(R.string.audio371968_track_info,
                audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackDescription);
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) makes it anew from infoText.
     */
    static void prepareDisplay(Audio371968 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached only when a dialog is shown for the first time or after removal. Unknown ids go
        // to Activity's default.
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
