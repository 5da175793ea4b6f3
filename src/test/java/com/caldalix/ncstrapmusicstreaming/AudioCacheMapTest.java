/*
 * Robolectric tests of AudioCacheMap alone, on a map built with a null argument. They check how
 * createPath names a file from a URI, how mergeFrom joins two maps, and that read refuses a file
 * whose JSON does not have a cache map's shape.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final AudioCacheMap map = new AudioCacheMap(null);

    @Test
    public void pathsAreNamedFromTheUriAndNeverTakeAnExistingFile() throws IOException {
        String directory = map.getDirectory();
        new File(directory).mkdirs();
        // The name is the last segment of the URI's path; the host, the directories and the query
        // are dropped.
        assertEquals(directory + "/song.mp3", map.createPath("http://host/a/song.mp3?x=1"));
        assertTrue(new File(directory, "song.mp3").createNewFile());
        // song.mp3 now exists, so even a different URI with that name gets "-1" before the
        // extension.
        assertEquals(directory + "/song-1.mp3", map.createPath("http://host/b/song.mp3"));
        // The escaped space and the '!' each become '_'.
        assertEquals(directory + "/My_Song_.mp3", map.createPath("http://host/My%20Song!.mp3"));
        // A URI with no file name falls back to "audio", with no extension.
        assertEquals(directory + "/audio", map.createPath("http://host/"));
    }

    @Test
    public void mergedItemsJoinAndTheMergedMapWinsForAKeyInBoth() {
        map.setPath("http://a/1.mp3", "/old/1.mp3");
        map.setPath("http://a/2.mp3", "/old/2.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        // other holds a newer entry for 1.mp3 and nothing for 2.mp3.
        other.setPath("http://a/1.mp3", "/new/1.mp3");
        other.setSavedFlag("http://a/1.mp3", true);
        map.mergeFrom(other);
        // The merged entry brings its path and its saved flag, so 1.mp3 reads as cached; 2.mp3 is
        // not in other and keeps its old path.
        assertEquals("/new/1.mp3", map.getPath("http://a/1.mp3"));
        assertTrue(map.isCached("http://a/1.mp3"));
        assertEquals("/old/2.mp3", map.getPath("http://a/2.mp3"));
    }

    @Test
    public void aFileThatIsNotACacheMapCannotBeRead() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        context.getFilesDir().mkdirs();
        // The JSON is valid, but its path is a number rather than a string, so the failure is in
        // the shape, not the syntax.
        Files.write(context.getFileStreamPath("broken.cache").toPath(), "{\"http://a/1.mp3\": {\"path\": 1}}".getBytes());
        try {
            AudioCacheMap.read(context, "broken.cache");
            fail();
        } catch (IOException expected) {
        }
    }
}
