package com.caldalix.ncstrapmusicstreaming;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves a track's URL to the media behind it, following redirects.
 */
public class MediaResolver {

    public interface ResultListener {
        void onResult(MediaResult result);

        /**
         * code is -1 for an I/O failure and -3 for a URL that can't be opened.
         */
        void onError(String message, int code);
    }

    /**
     * Runs on the calling thread, which must not be the main one. On failure the listener gets
     * onError, then onResult with a result that holds no media.
     */
    static void resolve(String url, ResultListener listener) {
        MediaResult result = new MediaResult();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                result.url = connection.getURL().toString();
                result.contentType = connection.getContentType();
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | ClassCastException e) {
            listener.onError(e.toString(), -3);
        } catch (IOException e) {
            listener.onError(e.toString(), -1);
        }
        listener.onResult(result);
    }
}
