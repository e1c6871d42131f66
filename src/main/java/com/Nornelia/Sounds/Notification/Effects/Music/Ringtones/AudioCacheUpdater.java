/*
 * Handles each SET_DOWNLOADED intent on the IntentService worker. It finds the named cache, marks
 * the key's entry as downloaded under the file name taken from the path, and rewrites the cache
 * file. It then sends SAVED or ERROR as a local broadcast. SAVED carries the path plus the
 * autoplay flag and pending intent it was given; both results carry the key so receivers can match
 * them.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache other than the service's current one, and saves that
 * cache's file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PACKAGE_NAME = AudioCacheService.PACKAGE_NAME;
    private static final String ACTION_SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    private static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    /**
     * The id differs from the saver's id of 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first intent is handled, so the notification is up before any
        // file work starts.
        AudioCacheSaver.startForegroundNotification(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast, so nobody is told about it.
        if(!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The key is the entry's address, and the path is the downloaded file's full path, of
        // which only the name is stored.
        String filename = intent.getStringExtra(PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            // A cache that is not registered is taken from its file, which then stays the only
            // copy; a missing file starts an empty cache.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if(this.getFileStreamPath(filename).isFile()) {
                    try(InputStream in = this.openFileInput(filename)) {
                        cache.readFrom(in);
                    }
                }
            }
            // The file name and flag are set before the status, so a status listener that reacts
            // to DOWNLOADED already finds isReady true and getFilePath filled.
            cache.setFileName(key, AudioCacheService.getFileNameOnly(path));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // MODE_PRIVATE replaces the file, so the whole cache is rewritten. A registered cache
            // is saved here directly, not through AudioCacheSaver.
            try(OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            broadcast = new Intent(PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra. A missing extra is passed on
            // as null.
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch(IOException e) {
            broadcast = new Intent(PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
