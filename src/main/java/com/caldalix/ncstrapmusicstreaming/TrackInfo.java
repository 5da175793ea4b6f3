package com.caldalix.ncstrapmusicstreaming;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;

    /**
     * Reads the tags of the media at the URL, off the main thread; null when it has none, and an
     * empty string for each tag missing beside one that is there. A source that can't be read
     * throws.
     */
    static TrackInfo read(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null)
                return null;
            TrackInfo info = new TrackInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.genre = genre != null ? genre : "";
            return info;
        } finally {
            retriever.release();
        }
    }

    /**
     * Hands a resolved track on, on the activity's main thread: a result with no media to failed,
     * a stream track to stream, and any other track's tags, read here off the main thread, to
     * listener, or to failed when they can't be read.
     */
    static void handOn(final Activity activity, AudioItem item, MediaResult result, Runnable failed,
            Runnable stream, final TrackInfoListener listener) {
        if (result.url == null) {
            activity.runOnUiThread(failed);
        } else if ("stream".equals(item.type)) {
            activity.runOnUiThread(stream);
        } else {
            try {
                final TrackInfo trackInfo = read(result.url);
                activity.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
            } catch (IOException | RuntimeException e) {
                activity.runOnUiThread(failed);
            }
        }
    }
}
