package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an audio file's own tags. Executed with the file's path; a
 * file the retriever can't read reports that path through onError.
 */
public class FileMetadataTask extends MetadataTask<Object> {

    public FileMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaInfo info = new MediaInfo();
        try {
            // release() is called directly: the retriever is AutoCloseable only on newer APIs.
            try {
                this.setDataSource(retriever, params[0]);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } finally {
                retriever.release();
            }
            return info;
        } catch (RuntimeException | IOException e) {
            return String.valueOf(params[0]);
        }
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        retriever.setDataSource((String)source);
    }
}
