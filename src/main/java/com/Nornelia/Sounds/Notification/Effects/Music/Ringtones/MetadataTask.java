package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * A track info lookup run off the main thread. doInBackground returns what was found, and
 * onPostExecute, on the main thread, hands it to the matching callback method: a TrackInfo or
 * MediaInfo as the result, a String (the source) as an error, null as no info.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {
    final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if(result instanceof MediaInfo) {
            // Only tasks built with an InfoCallback read file tags.
            ((InfoCallback)this.callback).onInfoLoaded((MediaInfo)result);
        } else if(result instanceof TrackInfo) {
            this.callback.onInfo((TrackInfo)result);
        } else if(result instanceof String) {
            this.callback.onError((String)result);
        } else {
            this.callback.onNoInfo();
        }
    }

    @Override
    protected void onCancelled() {
        this.callback.onCancelled();
    }
}
