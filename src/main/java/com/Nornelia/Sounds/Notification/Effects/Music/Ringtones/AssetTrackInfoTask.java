package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * FileMetadataTask for a track packed in the assets, executed with its AssetFileDescriptor.
 */
public class AssetTrackInfoTask extends FileMetadataTask {

    public AssetTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    /**
     * The descriptor is closed as soon as the retriever has taken the source, which the retriever
     * allows. close() is called directly: the descriptor is Closeable only from API 19.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor afd = (AssetFileDescriptor)source;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
