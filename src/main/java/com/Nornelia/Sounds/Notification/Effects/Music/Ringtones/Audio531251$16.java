package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

final class Audio531251$16
    implements TrackLoader.TrackLoadListener {

    final Audio531251 this$0;
    final AudioItem val$item;

    Audio531251$16(Audio531251 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackLoaded(TrackData trackdata)
    {
        Audio531251.access$3300(this$0, val$item, trackdata);
    }

    @Override
    public final void onLoadError(String s, int code)
    {
        // Only codes -3 and -1 keep the message on the activity; any other error code is dropped.
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
