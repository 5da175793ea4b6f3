package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to the app's file of that
 * name, then broadcasts AudioCacheSaver SAVED, or ERROR when there is no such map or the write
 * fails; both carry FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
