/*
 * Tests an audio screen activity under Robolectric against a loopback HTTP server; a subclass
 * supplies the screen class, its manager's action prefix, the playlist file, the titles array and
 * a way to drop the in-memory playlist. setUp gives each test a fresh Device and no playlist in
 * memory before the server starts. Tests build the activity, then let Device run the main looper
 * and the started services until the expected broadcast, list, dialog or toast appears. The server
 * redirects /track to /song.mp3, which serves three zero bytes as MPEG audio, so tags registered
 * for /song.mp3 are found through the redirect.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The jobs of an audio screen, opened as the launcher opens it; a subclass names the screen.
 */
public abstract class AudioScreenTest {

    /**
     * Replaced in every setUp, so receivers and started-service records never carry over from an
     * earlier test.
     */
    Device device;
    /**
     * Bound to port 0, so the system picks a free port; url() reads the real port back.
     */
    private HttpServer server;

    abstract Class<? extends Activity> screen();

    /**
     * Joined directly to suffixes such as "broadcast.PLAYLIST_SAVED" and "action.EXPAND", so it
     * must already end with the separator.
     */
    abstract String managerPrefix();

    /**
     * A name in the app's private files directory, checked through getFileStreamPath.
     */
    abstract String playlistFile();

    abstract int titlesArray();

    /**
     * Runs before each test and between the two openings, so the second screen cannot reuse the
     * first one's playlist from memory.
     */
    abstract void forgetPlaylist();

    @Before
    public void setUp() throws IOException {
        device = new Device();
        forgetPlaylist();
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            exchange.getResponseHeaders().add("Location", "/song.mp3");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length 3 must match the three bytes written next.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Valid only while the server runs; the port is read on each call.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> listed(Activity activity) {
        // Each adapter item is cast to String, so a non-string item fails with ClassCastException.
        ListView trackList = activity.findViewById(R.id.track_list);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < trackList.getCount(); i++)
            titles.add((String) trackList.getItemAtPosition(i));
        return titles;
    }

    @Test
    public void firstOpeningListsTheArraysTracksAndSavesThemAndTheNextLoadsThem() {
        // Registered before the activity is built so that neither broadcast can arrive unrecorded.
        List<Intent> seen = device.listen(managerPrefix() + "broadcast.PLAYLIST_SAVED", managerPrefix() + "broadcast.PLAYLIST_LOADED");
        List<String> titles = java.util.Arrays.asList(device.context.getResources().getStringArray(titlesArray()));
        Activity first = Robolectric.buildActivity(screen()).setup().get();
        // device.next drives the looper and the started services until the save broadcast arrives,
        // or fails after 20 seconds.
        device.next(seen, managerPrefix() + "broadcast.PLAYLIST_SAVED");
        assertEquals(titles, listed(first));
        assertTrue(device.context.getFileStreamPath(playlistFile()).exists());
        assertEquals(1, Device.count(device.started, AudioCacheService.class.getName()));

        forgetPlaylist();
        Activity second = Robolectric.buildActivity(screen()).setup().get();
        device.next(seen, managerPrefix() + "broadcast.PLAYLIST_LOADED");
        assertEquals(titles, listed(second));
        // device.started spans both openings, so a count of one means only the first opening
        // expanded and the second loaded the file.
        assertEquals(1, Device.count(device.started, managerPrefix() + "action.EXPAND"));
    }

    /**
     * Taps the track and returns the text of dialog 2, or of the toast.
     */
    private String trackInfo(Activity activity, int position) {
        // Snapshotted so that a toast from an earlier tap cannot end the wait.
        int toasts = ShadowToast.shownToastCount();
        ListView trackList = activity.findViewById(R.id.track_list);
        trackList.performItemClick(null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing when the click returns.
        assertTrue(progress instanceof ProgressDialog);
        // Ends when another dialog replaces the progress one or a new toast appears, whichever
        // comes first.
        device.runUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
        Dialog shown = ShadowDialog.getLatestDialog();
        // A new dialog must be an AlertDialog; otherwise the failure text comes from the latest
        // toast.
        return shown != progress ? shadowOf((AlertDialog) shown).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void trackInfoShowsTheTagsTheStreamsOwnFieldsOrTheFailure() throws IOException {
        Playlist playlist = new Playlist();
        // Four cases: a redirect to the tagged file, the same file typed as a stream, a path the
        // server answers with 404, and a string that is not a URL.
        String[][] tracks = {{"Served", url("/track"), "file"}, {"Radio", url("/song.mp3"), "stream"},
                {"Gone", url("/missing.mp3"), "file"}, {"Odd", "no url", "file"}};
        for (String[] track : tracks) {
            AudioItem item = new AudioItem();
            item.title = track[0];
            item.description = track[0] + " described";
            item.url = track[1];
            item.type = track[2];
            playlist.tracks.add(item);
        }
        // Saving the file first makes the screen load these four tracks rather than the arrays.
        new Playlist.PlaylistLoader(playlist).save(device.context, playlistFile());
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Trap");
        Activity activity = Robolectric.buildActivity(screen()).setup().get();
        // The list fills once the load is done, so taps before this could hit missing rows.
        device.runUntil(() -> listed(activity).size() == 4);

        String served = trackInfo(activity, 0);
        // Album stays empty because no album tag was registered.
        assertTrue(served, served.startsWith("Served\nArtist: Tagged Artist\nAlbum: \nGenre: Trap\n"));
        String stream = trackInfo(activity, 1);
        // The stream has tags registered for its URL, yet its fields stay empty.
        assertTrue(stream, stream.startsWith("Radio\nArtist: \nAlbum: \nGenre: \n"));
        // Only the Audio371968 screen shows the track description for a stream.
        assertEquals(stream.contains("Radio described"), screen() == Audio371968.class);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), trackInfo(activity, 2));
        // lastError is private to the activity, so it is read by reflection.
        assertTrue(ReflectionHelpers.<String>getField(activity, "lastError").contains("404"));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), trackInfo(activity, 3));
        assertTrue(ReflectionHelpers.<String>getField(activity, "lastError").contains("MalformedURLException"));
    }
}
