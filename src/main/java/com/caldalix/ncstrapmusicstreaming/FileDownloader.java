package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's own
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A response that is
 * not 200, or whose content type starts with one of UNACCEPTABLE_MIME_TYPES, is an ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.caldalix.ncstrapmusicstreaming.extra.";
    private static final String ACTION_CANCEL = "com.caldalix.ncstrapmusicstreaming.FileDownloader.action.CANCEL";
    /**
     * URIs whose download is to stop, running or still queued. Filled on the main thread by
     * onStartCommand and emptied on the worker thread.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, before it is queued, so it reaches the download in progress; the
     * queued copy is ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.remove(fromUri)) {
            broadcaster.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (contentType.startsWith(mimeType))
                        throw new IOException("Unacceptable content type " + contentType);
                }
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcaster.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled.remove(fromUri)) {
                file.delete();
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
            } else {
                broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            broadcaster.sendBroadcast(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent reply(String name, Intent request) {
        Intent localIntent = new Intent("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast." + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return localIntent.putExtras(request);
    }
}
