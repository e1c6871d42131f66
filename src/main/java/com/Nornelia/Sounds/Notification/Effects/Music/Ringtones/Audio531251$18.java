package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

final class Audio531251$18
    implements Runnable
{

    final Audio531251 this$0;
    final AudioItem val$item;

    Audio531251$18(Audio531251 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the loaded-info callback, but every field except title and description is
        // blank.
        this$0.removeDialog(3);
        Audio531251.access$5300(this$0);
        Audio531251.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio531251.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // The info dialog is still shown with only the item's title and description.
        this$0.showDialog(2);
    }
}
