package com.caldalix.ncstrapmusicstreaming;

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
     * Reads the tags of the media at the URL, off the main thread; null when it has none. A
     * source that can't be read throws.
     */
    static TrackInfo read(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (info.artist == null && info.album == null && info.genre == null) ? null : info;
        } finally {
            retriever.release();
        }
    }
}
