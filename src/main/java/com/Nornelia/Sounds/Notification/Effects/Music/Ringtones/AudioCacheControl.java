/*
 * Declares what a bound client can do with the audio cache: set progress and status, start
 * downloads, delete entries, and look up an address's entry, readiness and cache file.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap.setStatus calls this only when the status really changes, and outside the
     * map's lock, so a listener may call back into the map.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    void setProgress(String filename, int value);

    void setProgressWithStatus(String filename, int value, CacheItem.CacheStatus status);

    void setItemStatus(String filename, CacheItem.CacheStatus status);

    boolean startDownload(String fileUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fileUri);

    boolean delete(String uriPath);

    CacheItem getItem(String uriPath);

    boolean isTracked(String uriPath);

    boolean isReady(String uriPath);

    void setItemPinned(String uriPath, boolean pinned);

    String getCachePath(String uriPath);

    String getCacheFileName(String uriPath);
}
