package com.caldalix.ncstrapmusicstreaming;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, the source it came from, its descriptive properties and its tracks. It is
 * kept in an app file as one JSON object, a property a line.
 */
public class Playlist {

    String id;
    String source;
    String baseUrl;
    String description;
    String creator;
    String tag;
    String title;
    String artwork;
    String trackTypes;
    final List<AudioItem> tracks = new ArrayList<>();

    private static final String[] PROPERTIES =
            {"id", "source", "baseUrl", "description", "creator", "tag", "title", "artwork", "trackTypes"};

    private String[] properties() {
        return new String[] {id, source, baseUrl, description, creator, tag, title, artwork, trackTypes};
    }

    private void setProperties(String[] values) {
        id = values[0];
        source = values[1];
        baseUrl = values[2];
        description = values[3];
        creator = values[4];
        tag = values[5];
        title = values[6];
        artwork = values[7];
        trackTypes = values[8];
    }

    /**
     * Where a load, save or expansion stands; read from other threads than the one doing it.
     */
    private static class Work {
        volatile boolean running;
        volatile boolean finished;
        volatile boolean cancelled;

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !running && !finished;
        }

        boolean isFinished() {
            return finished;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from an app file with load, or writes the playlist it was made with to one
     * with save.
     */
    public static class PlaylistLoader extends Work {

        public enum CancelMode {
            NONE,
            CANCEL
        }

        /**
         * Set from the main thread; load checks it before each line it reads.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The loaded file's modification time, in milliseconds since the epoch.
         */
        long lastModified;
        private Playlist playlist;
        private volatile boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFailed() {
            return failed;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * marks the loader failed instead of throwing.
         */
        void load(Context context, String filename) throws IOException {
            running = true;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    if (cancelMode == CancelMode.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                playlist = new Playlist();
                String[] values = new String[PROPERTIES.length];
                for (int i = 0; i < values.length; i++)
                    values[i] = json.optString(PROPERTIES[i], null);
                playlist.setProperties(values);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.duration = track.optLong("duration");
                    item.url = track.optString("url", null);
                    item.type = track.optString("type", null);
                    playlist.tracks.add(item);
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
                finished = true;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                String[] values = playlist.properties();
                for (int i = 0; i < values.length; i++)
                    json.put(PROPERTIES[i], values[i]);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("duration", item.duration)
                            .put("url", item.url)
                            .put("type", item.type));
                }
                out.write(json.put("tracks", tracks).toString(1).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
                finished = true;
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types; a
     * relative file is taken against baseUrl. The properties set on the expander are carried into
     * the playlist that build returns.
     */
    public static class PlaylistExpander extends Work {

        String baseUrl;
        String description;
        String creator;
        String tag;
        String title;
        String artwork;
        String trackTypes;
        private final String id;
        private final String source;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Called from another thread; expand stops before its next track.
         */
        void cancel() {
            cancelled = true;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = baseUrl == null ? files[i] : URI.create(baseUrl).resolve(files[i]).toString();
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = types[i];
                tracks.add(item);
            }
            running = false;
            finished = true;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setProperties(new String[] {id, source, baseUrl, description, creator, tag, title, artwork, trackTypes});
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
