/*
 * Runs the cases inherited from PlaylistManagerTest against Audio371968_PlaylistManager. It hands
 * the base class the manager's service class, action prefix, load intent, static playlist getter
 * and setter, three busy checks and the four string arrays the playlist's tracks come from.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio371968PlaylistManagerTest extends PlaylistManagerTest {

    @Override
    Class<? extends Service> manager() {
        return Audio371968_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio371968_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio371968_PlaylistManager.createLoadIntent(device.context, filename);
    }

    @Override
    Playlist current() {
        // This manager's accessors are getPlaylist and setPlaylist, not the current-playlist pair
        // the other manager uses.
        return Audio371968_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audio371968_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    boolean[] flags() {
        ContextWrapper context = (ContextWrapper) device.context;
        // Same order as the other manager's test: expanding, loading or expanding, saving or
        // expanding.
        return new boolean[] {Audio371968_PlaylistManager.isExpanding(context),
                Audio371968_PlaylistManager.isLoadingOrExpanding(context), Audio371968_PlaylistManager.isSavingOrExpanding(context)};
    }

    @Override
    int[] arrays() {
        // Files, titles, descriptions and track types, in the order of PlaylistExpander.expand's
        // parameters.
        return new int[] {R.array.audio371968_files, R.array.audio371968_titles,
                R.array.audio371968_descriptions, R.array.audio371968_track_types};
    }
}
