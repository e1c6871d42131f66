package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Tags read from an audio file. A tag the file lacks stays null.
 */
public class MediaInfo {
    public String artist;
    public String album;
    public String year;
}
