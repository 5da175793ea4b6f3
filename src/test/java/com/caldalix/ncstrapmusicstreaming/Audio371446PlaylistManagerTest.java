/*
 * Runs the cases inherited from PlaylistManagerTest against Audio371446_PlaylistManager. It hands
 * the base class the manager's service class, action prefix, load intent, static current-playlist
 * getter and setter, three busy checks and the four string arrays the playlist's tracks come from.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio371446PlaylistManagerTest extends PlaylistManagerTest {

    @Override
    Class<? extends Service> manager() {
        return Audio371446_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio371446_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio371446_PlaylistManager.createLoadIntent(device.context, filename);
    }

    @Override
    Playlist current() {
        return Audio371446_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audio371446_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean[] flags() {
        // The manager's busy checks take a ContextWrapper, so the device's context is cast to one.
        ContextWrapper context = (ContextWrapper) device.context;
        // Index 0 is expanding, 1 is loading or expanding and 2 is saving or expanding; the other
        // manager's test keeps the same order.
        return new boolean[] {Audio371446_PlaylistManager.isExpanding(context),
                Audio371446_PlaylistManager.isLoadingOrExpanding(context), Audio371446_PlaylistManager.isSavingOrExpanding(context)};
    }

    @Override
    int[] arrays() {
        // Files, titles, descriptions and track types, in the same order as the parameters of
        // PlaylistExpander.expand.
        return new int[] {R.array.audio371446_files, R.array.audio371446_titles,
                R.array.audio371446_descriptions, R.array.audio371446_track_types};
    }
}
