package com.caldalix.ncstrapmusicstreaming;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each cached URI to its CacheItem. The saver, loader and updater read and write it on their
 * own threads, so the items sit in a ConcurrentHashMap. On disk it is the app's file of the map's
 * name: one JSON object keyed by URI.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapListener {
        void onDeleteResult(String key, String deletedPath, boolean success);
    }

    AudioCacheStatus.Listener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True only for a download that finished and was kept.
     */
    public boolean isCached(String key) {
        return get(key).saved;
    }

    public String getPath(String key) {
        return get(key).path;
    }

    /**
     * A new path for a key whose file exists elsewhere deletes that file in the background and
     * reports the result to mapListener.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.path;
        item.path = path;
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (mapListener != null)
                        mapListener.onDeleteResult(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    public CacheItem.State getState(String key) {
        return get(key).state;
    }

    public void setStatus(String key, CacheItem.State state) {
        obtain(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public void setSavedFlag(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * The public Music folder, where downloads are kept.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the URI's last path segment, with -1, -2, ... before the
     * extension when that name is taken: "http://host/a/song.mp3" gives "song.mp3", then
     * "song-1.mp3".
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    /**
     * Copies every item of the other map into this one; the other map's item wins for a key that
     * both hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    void write(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("saved", item.saved)
                        .put("state", item.state.name()));
            }
            Files.write(context.getFileStreamPath(fileName).toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(fileName).toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.path = entry.getString("path");
                item.size = entry.getInt("size");
                item.saved = entry.getBoolean("saved");
                item.state = CacheItem.State.valueOf(entry.getString("state"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
