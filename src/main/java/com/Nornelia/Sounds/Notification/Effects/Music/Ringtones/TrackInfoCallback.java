package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Results of a track info lookup, delivered on the main thread.
 */
public interface TrackInfoCallback {
    void onInfo(TrackInfo info);

    /**
     * The lookup got an answer it could not read; the argument names the source that gave it.
     */
    void onError(String html);

    /**
     * The source could not be reached at all.
     */
    void onNoInfo();

    void onCancelled();
}
