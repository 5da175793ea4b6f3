/*
 * Points the cases inherited from AudioScreenTest at the Audio371446 screen, its manager's action
 * prefix, its playlist file and its titles array.
 */
package com.caldalix.ncstrapmusicstreaming;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio371446Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio371446.class;
    }

    @Override
    String managerPrefix() {
        return Audio371446_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFile() {
        return Audio371446.PLAYLIST_FILE;
    }

    @Override
    int titlesArray() {
        return R.array.audio371446_titles;
    }

    @Override
    void forgetPlaylist() {
        // Clears the manager's static current playlist, so nothing is left in memory for the
        // screen to pick up.
        Audio371446_PlaylistManager.setCurrentPlaylist(null);
    }
}
