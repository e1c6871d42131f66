package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Adds the result of reading a file's own tags to the track info results.
 */
public interface InfoCallback extends TrackInfoCallback {
    void onInfoLoaded(MediaInfo mediainfo);
}
