package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The status a Shoutcast-style server reports for its stream on its 7.html page.
 */
public class TrackInfo {

    // Shared, because the screen tells "no info" apart from real info by identity.
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * The arguments follow the order of the fields in the 7.html line.
     */
    public TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return this.streamTitle;
    }
}
