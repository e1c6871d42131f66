package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

final class Audio531251$17
    implements InfoCallback
{

    final Audio531251 this$0;
    final AudioItem val$item;

    Audio531251$17(Audio531251 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(MediaInfo mediainfo)
    {
        // Dialog 3 is removed before any info is set, so it is gone whatever the result.
        this$0.removeDialog(3);
        Audio531251.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the info dialog, with artist, album and year blank.
        if (mediainfo != null)
        {
            this$0.trackInfoArtist = mediainfo.artist;
            this$0.trackInfoAlbum = mediainfo.album;
            this$0.trackInfoYear = mediainfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, so a value from an earlier item never carries over.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio531251.access$5100(this$0);
        // The flag is set before dialog 2 is requested.
        this$0.showingTrackInfo = true;
        Audio531251.access$5500(this$0);
        this$0.showDialog(2);
    }
}
