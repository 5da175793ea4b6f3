/*
 * Tests Playlist's expander and loader directly, without a service, under Robolectric so that
 * files land in the app's private storage. The expander turns parallel arrays of files, titles,
 * descriptions and types into tracks, resolving files against an optional base URL, and can be
 * cancelled before it runs. The loader saves and loads a playlist file, keeps the file's
 * modification time, and ends in a failed state on content that is not a playlist.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void relativeFilesAreTakenAgainstTheBaseUrl() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "src");
        expander.baseUrl = "http://host/music/";
        String[] files = {"a.mp3", "../b.mp3", "http://other/c.mp3"};
        // One empty entry per file, as the expander reads the four arrays at the same index.
        String[] none = {"", "", ""};
        Playlist playlist = expander.expand(files, none, none, none).build();
        assertEquals("http://host/music/a.mp3", playlist.tracks.get(0).url);
        assertEquals("http://host/b.mp3", playlist.tracks.get(1).url);
        assertEquals("http://other/c.mp3", playlist.tracks.get(2).url);

        Playlist.PlaylistExpander withoutBase = new Playlist.PlaylistExpander("id", "src");
        // Without a base URL a relative entry is kept unchanged, giving "a.mp3".
        assertEquals("a.mp3", withoutBase.expand(files, none, none, none).build().tracks.get(0).url);
    }

    @Test
    public void cancelledExpansionAddsNoFurtherTrack() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "src");
        // A new expander is pending until it is cancelled or runs.
        assertTrue(expander.isPending());
        expander.cancel();
        String[] one = {"a"};
        // Cancelled before expand, the expander adds no track yet still counts as both cancelled
        // and finished.
        assertTrue(expander.expand(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
        assertTrue(expander.isFinished());
    }

    @Test
    public void everyPropertyIsSavedAndLoadedUnderItsOwnName() throws IOException {
        Playlist playlist = new Playlist();
        // Each property holds its own name, so a value saved or loaded under the wrong key shows
        // up as a mismatch.
        playlist.id = "id";
        playlist.source = "source";
        playlist.baseUrl = "baseUrl";
        playlist.description = "description";
        playlist.creator = "creator";
        playlist.tag = "tag";
        playlist.title = "title";
        playlist.artwork = "artwork";
        playlist.trackTypes = "trackTypes";
        AudioItem item = new AudioItem();
        item.title = "t";
        item.description = "d";
        // 61000 ms, a minute and one second, checks that a duration survives the round trip as a
        // number.
        item.duration = 61000;
        item.url = "u";
        item.type = "stream";
        playlist.tracks.add(item);
        new Playlist.PlaylistLoader(playlist).save(context, "all.playlist");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "all.playlist");
        Playlist loaded = loader.toPlaylist(context);
        String[] names = {"id", "source", "baseUrl", "description", "creator", "tag", "title", "artwork", "trackTypes"};
        String[] values = {loaded.id, loaded.source, loaded.baseUrl, loaded.description, loaded.creator,
                loaded.tag, loaded.title, loaded.artwork, loaded.trackTypes};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], values[i]);
        AudioItem track = loaded.tracks.get(0);
        // Joining the five fields with spaces checks them all in one comparison.
        assertEquals("t d 61000 u stream", track.title + " " + track.description + " " + track.duration + " " + track.url + " " + track.type);
        // The loader keeps the file's modification time, which the manager's maximum-age check can
        // compare against.
        assertEquals(context.getFileStreamPath("all.playlist").lastModified(), loader.lastModified);
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsTheLoaderAndAMissingOneThrows() throws IOException {
        Files.write(context.getFileStreamPath("bad.playlist").toPath(), "not a playlist\n".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Content that is not a playlist does not throw; the loader ends failed, neither running
        // nor pending.
        loader.load(context, "bad.playlist");
        assertTrue(loader.isFailed());
        assertFalse(loader.isRunning() || loader.isPending());
        try {
            // A missing file makes load throw FileNotFoundException instead of setting the failed
            // state.
            new Playlist.PlaylistLoader().load(context, "none.playlist");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
