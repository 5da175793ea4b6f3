package com.caldalix.ncstrapmusicstreaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's file named by FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerMap), then broadcasts AudioCacheLoader LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it can't be read. Each carries the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
