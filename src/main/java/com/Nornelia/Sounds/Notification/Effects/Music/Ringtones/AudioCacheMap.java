package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by address. Every method locks the map, because the cache service, the
 * loader, saver and updater threads and the activity's sync task all use the same instance.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileUri, String filePath, boolean deleted);
    }

    // A placeholder that is never written to.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Written first in a cache file, so a file in another layout is refused instead of misread.
    private static final int FILE_VERSION = 1;

    public DeleteListener deleteListener;
    public AudioCacheControl.StatusListener statusListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // Access order: every read or write moves an entry to the end, so the eldest is the least
        // recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if(this.size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                AudioCacheMap.this.dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(String url, CacheItem item) {
        if(item.downloaded && item.fileName.length() > 0) {
            String path = this.getDirectory() + "/" + item.fileName;
            boolean deleted = new File(path).delete();
            if(this.deleteListener != null) {
                this.deleteListener.onDeleteResult(url, path, deleted);
            }
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = this.items.get(url);
        if(item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Creates the entry when the address is untracked. The listener is called outside the lock,
     * so it may call back into the map.
     */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized(this) {
            CacheItem item = this.entry(url);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheControl.StatusListener listener = this.statusListener;
        if(changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setProgressWithStatus(String url, int value, CacheItem.CacheStatus status) {
        this.setProgress(url, value);
        this.setStatus(url, status);
    }

    public synchronized void setProgress(String url, int value) {
        this.entry(url).progress = value;
    }

    public synchronized boolean isTracked(String url) {
        return this.items.containsKey(url);
    }

    public synchronized boolean isReady(String url) {
        CacheItem item = this.items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized void setCached(String url, boolean downloaded) {
        this.entry(url).downloaded = downloaded;
    }

    public synchronized void setFileName(String url, String fileName) {
        this.entry(url).fileName = fileName != null ? fileName : "";
    }

    public synchronized String getFileName(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item.fileName : "";
    }

    public String getFilePath(String url) {
        String fileName = this.getFileName(url);
        return fileName.length() > 0 ? this.getDirectory() + "/" + fileName : "";
    }

    /**
     * The hash keeps names of different addresses apart; the last path segment keeps the name
     * readable, e.g. "http://host/a/My%20Song.mp3" gives "1a2b3c4d_My_Song.mp3".
     */
    public String createFileName(String url) {
        String name = Integer.toHexString(url.hashCode());
        String segment = Uri.parse(url).getLastPathSegment();
        if(segment != null && segment.length() > 0) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheService.PACKAGE_NAME + "/cache/audio").getPath();
    }

    public synchronized void merge(AudioCacheMap other) {
        // Taken as a copy first, so the two maps are never locked at the same time.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        // Replaced entries go first, so making room never drops one that is about to be put back
        // (and deletes the file it still names).
        for(Map.Entry<String, CacheItem> entry : entries) {
            this.items.remove(entry.getKey());
        }
        for(Map.Entry<String, CacheItem> entry : entries) {
            this.items.put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(this.items.size());
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Layout: version, entry count, then per entry (eldest first) the address, file name,
     * downloaded flag, status name and progress. The stream is not closed.
     */
    public void writeTo(OutputStream stream) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = this.snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for(Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the entries of a file written by writeTo. Entries already in the map were set after
     * that file was written, so they win and stay the most recently used ones.
     */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if(in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        int count = in.readInt();
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        for(int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch(IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.progress = in.readInt();
            loaded.put(url, item);
        }
        synchronized(this) {
            LinkedHashMap<String, CacheItem> current = new LinkedHashMap<>(this.items);
            // Loaded entries that are replaced are left out, so making room never drops one whose
            // file the map entry still names.
            loaded.keySet().removeAll(current.keySet());
            this.items.clear();
            this.items.putAll(loaded);
            this.items.putAll(current);
        }
    }
}
