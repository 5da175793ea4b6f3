package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as a saved download at PATH in the cache file AUDIO_CACHE_FILENAME,
 * through the map registered under that name or else the file itself, and saves the file. Then
 * broadcasts AudioCacheUpdater SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_work_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.PATH"));
            map.setSavedFlag(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent localIntent = new Intent("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
