package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into the cache registered under its name, and
 * tells AudioCacheService how that went.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_NAME = AudioCacheService.PACKAGE_NAME;
    private static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if(filename == null || !this.getFileStreamPath(filename).isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The registered cache is filled in place, since the service already holds it.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            boolean isNew = cache == null;
            if(isNew) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            try(InputStream in = this.openFileInput(filename)) {
                cache.readFrom(in);
                // Registered only once complete, so the service never takes a half-read cache.
                if(isNew) {
                    AudioCacheService.registerCache(filename, cache);
                }
                result = "LOADED";
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PACKAGE_NAME + ".AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
