/*
 * Points the cases inherited from AudioScreenTest at the Audio371968 screen, its manager's action
 * prefix, its playlist file and its titles array.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio371968Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio371968.class;
    }

    @Override
    String managerPrefix() {
        return Audio371968_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFile() {
        return Audio371968.PLAYLIST_FILE;
    }

    @Override
    int titlesArray() {
        return R.array.audio371968_titles;
    }

    @Override
    void forgetPlaylist() {
        // Clears the manager's static playlist, so nothing is left in memory for the screen to
        // pick up.
        Audio371968_PlaylistManager.setPlaylist(null);
    }
}
