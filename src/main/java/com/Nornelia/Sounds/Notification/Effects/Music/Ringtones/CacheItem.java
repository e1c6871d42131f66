package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One cache entry: the stored file's name (inside the cache folder), whether the file is complete,
 * and the entry's download or playback status.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // Handed out for untracked addresses; callers only read it.
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    // A copy lets a reader on another thread see one consistent state of the entry.
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = this.fileName;
        item.downloaded = this.downloaded;
        item.status = this.status;
        item.progress = this.progress;
        return item;
    }
}
