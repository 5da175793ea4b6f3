/*
 * Robolectric tests of AudioCacheService, run against a real HTTP server on loopback. The server
 * serves /song.mp3 as 200000 seeded random bytes and /page.html as HTML. A query on the song URL
 * makes the server pause halfway until the release latch opens, which keeps a download running.
 * setUp clears the service's static maps, starts the service with START and binds to get its
 * instance. The tests then drive it by intents through send and by direct calls. Every listed
 * broadcast is collected in seen, where next and assertOrder read it.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's action.* and broadcast.* names.
     */
    static final String AC = "com.caldalix.ncstrapmusicstreaming.AudioCache.";
    /**
     * Prefix of the broadcasts that FileDownloader's reply method builds.
     */
    static final String FD = "com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.";
    /**
     * The same extra prefix FileDownloader uses.
     */
    static final String EXTRA = "com.caldalix.ncstrapmusicstreaming.extra.";
    /**
     * Filled in setUp from a fixed seed, so every run serves the same bytes.
     */
    static final byte[] SONG = new byte[200000];

    /**
     * Holds a slow /song.mp3 response at its midpoint until counted down; tearDown counts it down
     * so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Device device;
    private AudioCacheService cache;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, so a paused response looks like one still
            // arriving rather than one that has ended.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 100000);
                // Flushes the first half, so the client receives bytes and sends PROGRESS before
                // the pause.
                out.flush();
                // Any query, such as "?slow", makes the handler wait on release after 100000
                // bytes.
                if (exchange.getRequestURI().getQuery() != null)
                    release.await();
                out.write(SONG, 100000, SONG.length - 100000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // A 200 response that is not audio; the test expects it to end in ERROR naming text/html.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        // cacheMaps is static and would otherwise carry maps from one test into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        device = new Device();
        // Listening starts before START, so no broadcast the service sends is missed.
        seen = device.listen(AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE",
                AC + "broadcast.DELETED", AC + "broadcast.ERROR", AC + "broadcast.SAVED", AC + "broadcast.LOADED",
                AC + "broadcast.STATUS_CHANGE", FD + "PROGRESS", FD + "CANCELLED",
                "com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.LOADED",
                "com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.SAVED");
        send(new Intent(AC + "action.START"));
        // onBind is called directly, and its ServiceBinder hands back the running instance whose
        // methods the tests call.
        cache = ((ServiceBinder<AudioCacheService>) device.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(Intent intent) {
        // The class is set on the intent explicitly, since the action alone names no component.
        device.context.startService(intent.setClass(device.context, AudioCacheService.class));
        device.runUntil(() -> true);
    }

    private void download(String uri, boolean overwrite) {
        // With OVERWRITE true, the test expects a fresh download even when the URI is already
        // cached.
        send(new Intent(AC + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", overwrite));
    }

    private Intent next(String action) {
        return device.next(seen, action);
    }

    /**
     * Asserts that the first broadcasts of these actions came in this order.
     */
    private void assertOrder(String... actions) {
        // Index of the previous action's first broadcast; each later action must first appear
        // strictly after it.
        int last = -1;
        for (String action : actions) {
            int at = 0;
            while (at < seen.size() && !action.equals(seen.get(at).getAction()))
                at++;
            // On failure the message lists every broadcast seen, in order.
            assertTrue(actions(), at < seen.size() && at > last);
            last = at;
        }
    }

    private String actions() {
        StringBuilder names = new StringBuilder();
        for (Intent intent : seen)
            names.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
        return names.toString().trim();
    }

    @Test
    public void downloadKeepsTheServedBytesThenSavesTheCurrentCacheFile() throws Exception {
        // main.cache becomes the current file, so the finished download is recorded and saved in
        // it.
        cache.switchFile("main.cache");
        download(url("/song.mp3"), false);
        String path = next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals("main.cache", next(AC + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        assertOrder(AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED", AC + "broadcast.SAVED");
        // The first PROGRESS arrives before DOWNLOADED.
        assertOrder(FD + "PROGRESS", AC + "broadcast.DOWNLOADED");
        // The file is named from the URI and placed in the map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
        assertTrue(cache.isCached(url("/song.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reading the file back shows that the saved map, not only the one in memory, holds the
        // entry.
        assertTrue(AudioCacheMap.read(device.context, "main.cache").isCached(url("/song.mp3")));
    }

    @Test
    public void cachedUrlIsReportedUnlessOverwrittenWhichReplacesItsFile() {
        download(url("/song.mp3"), false);
        String first = next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        download(url("/song.mp3"), false);
        // A second request without overwrite ends at once with ALREADY_IN_CACHE and the existing
        // path.
        assertEquals(first, next(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        download(url("/song.mp3"), true);
        // Overwrite first deletes the old file, then downloads to a path the test expects to
        // differ from the first.
        assertEquals(first, next(AC + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        String second = next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertNotEquals(first, second);
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
    }

    @Test
    public void cachedEntryWhoseFileIsGoneIsDownloadedAgain() {
        download(url("/song.mp3"), false);
        String path = next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // Removes the file behind the entry while the map still lists it as downloaded.
        assertTrue(new File(path).delete());

        download(url("/song.mp3"), false);
        // The missing file makes the request download again, to the same path, instead of
        // reporting the URI as cached.
        assertEquals(path, next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, Device.count(seen, AC + "broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void htmlPageOrMissingFileEndsInError() {
        download(url("/page.html"), false);
        // The ERROR broadcast's FILE extra carries the reason, here the rejected content type.
        assertTrue(next(AC + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(url("/page.html")).state);

        download(url("/missing.mp3"), false);
        // A 404 from the server is reported with its status code.
        assertTrue(next(AC + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(url("/missing.mp3")).state);
        // No partial file is left at the path the entry was given.
        assertFalse(new File(cache.getPath(url("/missing.mp3"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesItsFile() {
        // The query makes the server pause after 100000 bytes, so the download is still running
        // when it is cancelled.
        String uri = url("/song.mp3?slow");
        download(uri, false);
        // Waiting for PROGRESS ensures the cancel reaches a download in progress, not a queued
        // one.
        next(FD + "PROGRESS");
        cache.cancelDownload(uri);
        device.runUntil(() -> true);
        // The read loop checks for a cancel only between reads, so the server must send again
        // before the loop can stop.
        release.countDown();

        assertEquals(uri, next(FD + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void repeatedDownloadWhilePendingStartsNoSecondDownloader() {
        String uri = url("/song.mp3?slow");
        // Both calls are accepted while the first download is still pending.
        assertTrue(cache.downloadFile(uri, false, false, null));
        assertTrue(cache.downloadFile(uri, false, false, null));
        device.runUntil(() -> true);
        release.countDown();
        next(AC + "broadcast.DOWNLOADED");
        // Only one FileDownloader start is recorded, so the second request joined the pending one.
        assertEquals(1, Device.count(device.started, FileDownloader.class.getName()));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(url("/song.mp3"), false);
        String path = next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        send(new Intent(AC + "action.DELETE").putExtra(EXTRA + "FROM_URI", url("/song.mp3")));
        assertEquals(path, next(AC + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url("/song.mp3")));
        // An entry that is no longer tracked reads as an empty item in the READY state.
        assertEquals(CacheItem.State.READY, cache.getItem(url("/song.mp3")).state);
    }

    @Test
    public void savedCacheLoadsBackAndBecomesCurrent() throws Exception {
        // Marking a URI saved and downloaded gives the map a change to write.
        cache.setSavedFlag("http://a/1.mp3", true);
        cache.setStatus("http://a/1.mp3", CacheItem.State.DOWNLOADED);
        // With ONLY_IF_CHANGED, a saver starts only if the map changed after its last save began.
        send(new Intent(AC + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        next(AC + "broadcast.SAVED");
        // Nothing changed since the save above, so no second AudioCacheSaver starts.
        send(new Intent(AC + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(1, Device.count(device.started, AudioCacheSaver.class.getName()));
        // Without ONLY_IF_CHANGED a save always starts; this is the second saver.
        send(new Intent(AC + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        Thread.sleep(5); // the next change comes after that save started, so it is not in the file
        // A QUEUED entry for 2.mp3 is a change made after that save began, so the next conditional
        // save must run.
        cache.setStatus("http://a/2.mp3", CacheItem.State.QUEUED);
        next(AC + "broadcast.SAVED");
        send(new Intent(AC + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Three savers in all: the first one, the forced one and this one.
        assertEquals(3, Device.count(device.started, AudioCacheSaver.class.getName()));
        next(AC + "broadcast.SAVED");

        send(new Intent(AC + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        next("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.LOADED");
        // A loaded file is kept as its own map, found by name, apart from the current one.
        AudioCacheMap loaded = AudioCacheService.findMap("saved.cache");
        assertNotSame(cache.cacheMap, loaded);
        assertTrue(loaded.isCached("http://a/1.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState("http://a/1.mp3"));
        cache.switchFile("saved.cache");
        // Switching to a file that is already loaded reuses its map instead of reading the file
        // again.
        assertSame(loaded, cache.cacheMap);

        send(new Intent(AC + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertEquals("", next(AC + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void switchingFilesKeepsEachFilesItemsAndMergeAndDeleteJoinsThem() {
        cache.setSavedFlag("http://0/0.mp3", true);
        cache.switchFile("a.cache");
        // An item set before the first switch is still cached after switching to a.cache.
        assertTrue(cache.isCached("http://0/0.mp3"));
        cache.setSavedFlag("http://a/1.mp3", true);
        cache.switchFile("b.cache");
        // Leaving a.cache saves it, and b.cache starts without a.cache's items.
        next(AC + "broadcast.SAVED");
        assertFalse(cache.isTracked("http://a/1.mp3"));
        cache.setSavedFlag("http://b/2.mp3", true);
        cache.switchFile("a.cache");
        next(AC + "broadcast.SAVED");
        assertTrue(cache.isCached("http://a/1.mp3"));
        // Back on a.cache, its own item returns and b.cache's is gone, so each file keeps a
        // separate map.
        assertFalse(cache.isTracked("http://b/2.mp3"));

        // b.cache's items are merged into the current map, and the file is deleted afterwards.
        cache.mergeAndDelete("b.cache");
        assertEquals("b.cache", next(AC + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://a/1.mp3"));
        assertTrue(cache.isCached("http://b/2.mp3"));
        // The file is deleted after the merge, so the test waits for it to disappear.
        device.runUntil(() -> !device.context.getFileStreamPath("b.cache").exists());

        int loads = Device.count(device.started, AudioCacheLoader.class.getName());
        // The file is gone now, so a second merge of it is expected to start no loader.
        cache.mergeAndDelete("b.cache");
        device.runUntil(() -> true);
        assertEquals(loads, Device.count(device.started, AudioCacheLoader.class.getName()));
    }

    @Test
    public void downloadFinishingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = url("/song.mp3?slow");
        cache.switchFile("a.cache");
        download(uri, false);
        next(FD + "PROGRESS");
        // The current file changes while the download, begun under a.cache, is paused halfway.
        cache.switchFile("b.cache");
        next(AC + "broadcast.SAVED");
        release.countDown();

        assertEquals(uri, next(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished item is saved into a.cache by AudioCacheUpdater before DOWNLOADED goes out.
        assertOrder("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.SAVED", AC + "broadcast.DOWNLOADED");
        assertTrue(AudioCacheMap.read(device.context, "a.cache").isCached(uri));
        // b.cache, now current, never gains the URI.
        assertFalse(cache.isTracked(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void statusSetThroughTheBoundServiceIsBroadcast() {
        // A status set by a direct call, with no intent, still sends STATUS_CHANGE carrying the
        // state's name and the key.
        cache.setStatus("http://a/1.mp3", CacheItem.State.QUEUED);
        Intent change = next(AC + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://a/1.mp3", change.getStringExtra(EXTRA + "FILE"));
    }
}
