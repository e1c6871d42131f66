package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.widget.Toast;

final class Audio531251$19
    implements Runnable
{

    final Audio531251 this$0;

    Audio531251$19(Audio531251 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the long toast (1 is LENGTH_LONG) appears.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
