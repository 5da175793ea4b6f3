/*
 * Tests a playlist manager service, given by a subclass together with its action prefix, its
 * playlist accessors and its status flags. Each test starts the manager with an intent and waits
 * through Device for the matching local broadcast; broadcasts are recorded in one list and each is
 * consumed once, so tests expecting the same broadcast twice get successive ones. The status flags
 * come from shared preferences named by the prefix without its last character, as the status test
 * writes them.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The jobs of a playlist manager, each started by the intents that its screen sends; a subclass
 * names the manager.
 */
public abstract class PlaylistManagerTest {

    /**
     * Extra keys share this fixed prefix whatever the manager's own prefix is.
     */
    static final String EXTRA = "com.caldalix.ncstrapmusicstreaming.PlaylistManager.extra.";

    Device device;
    /**
     * All five broadcasts in arrival order; next() takes the oldest one not yet returned.
     */
    private List<Intent> seen;

    abstract Class<? extends Service> manager();

    abstract String prefix();

    /**
     * Must already name the manager component: the cancel test starts the load intent without
     * setClass.
     */
    abstract Intent createLoadIntent(String filename);

    /**
     * Checked with assertSame against AudioService.playlist, so the manager must publish the very
     * same object.
     */
    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    /**
     * isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
     */
    abstract boolean[] flags();

    /**
     * The files, titles, descriptions and track types arrays of the manager's screen.
     */
    abstract int[] arrays();

    @Before
    public void setUp() {
        device = new Device();
        seen = device.listen(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
        // Each test begins with no playlist in memory, which the save test relies on to get
        // ERROR_SAVING.
        setCurrent(null);
    }

    private Intent run(Intent intent, String broadcast) {
        // setClass points the intent at the manager whatever component it named before.
        device.context.startService(intent.setClass(device.context, manager()));
        return next(broadcast);
    }

    private Intent next(String broadcast) {
        return device.next(seen, prefix() + "broadcast." + broadcast);
    }

    private Intent expandIntent(String filename) {
        int[] arrays = arrays();
        // SAVE_AFTER_EXPANDING is true, so a successful expansion is followed by PLAYLIST_SAVED
        // carrying FILENAME.
        return new Intent(prefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist(String... titles) {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (String title : titles) {
            AudioItem item = new AudioItem();
            item.title = title;
            item.url = "http://127.0.0.1/" + title;
            playlist.tracks.add(item);
        }
        return playlist;
    }

    @Test
    public void expandMakesATrackPerArrayEntryThenSaves() {
        Playlist playlist = playlist();
        // The expansion uses this base, so each track URL is the base joined with its files-array
        // entry.
        playlist.baseUrl = "http://127.0.0.1/music/";
        setCurrent(playlist);
        run(expandIntent("expanded.playlist"), "PLAYLIST_EXPANDED");
        assertEquals("expanded.playlist", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++)
            arrays[i] = device.context.getResources().getStringArray(arrays()[i]);
        List<AudioItem> tracks = current().tracks;
        // The track count follows the files array; titles, descriptions and types are read at the
        // same index, so those arrays must be no shorter.
        assertEquals(arrays[0].length, tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            assertTrue(tracks.get(i).url, tracks.get(i).url.startsWith("http://") && tracks.get(i).url.endsWith(arrays[0][i]));
            assertEquals(arrays[1][i], tracks.get(i).title);
            assertEquals(arrays[2][i], tracks.get(i).description);
            assertEquals(arrays[3][i], tracks.get(i).type);
        }
        assertSame(current(), AudioService.playlist);
        assertTrue(device.context.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void loadBringsFreshFilesOnlyAndTellsWhy() throws IOException {
        new Playlist.PlaylistLoader(playlist("one", "two")).save(device.context, "saved.playlist");
        Intent loaded = run(createLoadIntent("saved.playlist"), "PLAYLIST_LOADED");
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, current().tracks.size());
        assertEquals("two", current().tracks.get(1).title);
        assertSame(current(), AudioService.playlist);

        // The file now looks 60 s old, twice the 30000 ms maximum age below, so the load reports
        // STALE.
        device.context.getFileStreamPath("saved.playlist").setLastModified(System.currentTimeMillis() - 60000);
        Intent stale = createLoadIntent("saved.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", run(createLoadIntent("none.playlist"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A readable file that is not a playlist gives ERROR_LOADING through PLAYLIST_NOT_LOADED.
        Files.write(device.context.getFileStreamPath("broken.playlist").toPath(), "not a playlist\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", run(createLoadIntent("broken.playlist"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name reports ERROR_LOADING through the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(createLoadIntent(""), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() {
        setCurrent(playlist("one"));
        run(new Intent(prefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", "current.playlist"), "PLAYLIST_SAVED");
        assertTrue(device.context.getFileStreamPath("current.playlist").exists());

        setCurrent(null);
        // With no current playlist, saving fails with ERROR_SAVING rather than writing an empty
        // file.
        Intent error = run(new Intent(prefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", "current.playlist"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        File fifo = device.context.getFileStreamPath("blocked.playlist");
        fifo.getParentFile().mkdirs();
        // A named pipe makes the load block on reading until data is written, which holds the
        // loader in its loading state; this needs mkfifo on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        setCurrent(playlist("one"));
        device.context.startService(createLoadIntent("blocked.playlist"));
        // Index 1 is the loading flag; index 0 is expanding and index 2 is saving.
        device.runUntil(() -> flags()[1]);
        assertFalse(flags()[0] || flags()[2]);
        // Queued behind the running load, so the cancel below finds it not yet started.
        device.context.startService(expandIntent("").setClass(device.context, manager()));
        device.context.startService(new Intent(prefix() + "action.CANCEL").setClass(device.context, manager()));
        // A condition that is already true gives a single pass, handing the queued expand and
        // cancel intents to the service.
        device.runUntil(() -> true);
        // Writing a valid empty playlist releases the blocked read; the cancelled load must not
        // adopt it.
        Files.write(fifo.toPath(), "{\n\"id\": \"late\",\n\"tracks\": []\n}\n".getBytes(StandardCharsets.UTF_8));

        // The load was running first, so its cancellation is broadcast before the queued
        // expansion's.
        assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The playlist set before the load stays current, since neither cancelled job replaced it.
        assertEquals("one", current().tracks.get(0).title);
        assertFalse(flags()[1]);
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        String[] stored = {"EXPANDING", "SAVING", "LOADING", "SAVED"};
        // One group per stored status: EXPANDING sets all three flags, SAVING only saving, LOADING
        // only loading, and SAVED none.
        String expected = "true true true|false false true|false true false|false false false|";
        StringBuilder actual = new StringBuilder();
        for (String status : stored) {
            // Mode 0 is MODE_PRIVATE; commit writes synchronously, so flags() sees the new status
            // at once.
            device.context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0)
                    .edit().putString("STATUS", status).commit();
            boolean[] flags = flags();
            actual.append(flags[0]).append(' ').append(flags[1]).append(' ').append(flags[2]).append('|');
        }
        assertEquals(expected, actual.toString());
    }
}
