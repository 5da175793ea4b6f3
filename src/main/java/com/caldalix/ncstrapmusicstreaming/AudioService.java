package com.caldalix.ncstrapmusicstreaming;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the audio player service, which is not part of this code. The playlist managers
 * hand it every playlist they load or expand; it keeps the last one and plays nothing.
 */
public class AudioService extends Service {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
