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
     * allows.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        try(AssetFileDescriptor afd = (AssetFileDescriptor)source) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }
}
