package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the audio is played; the screen sends its number as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
