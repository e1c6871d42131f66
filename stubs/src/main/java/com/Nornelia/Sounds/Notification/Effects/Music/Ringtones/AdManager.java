// Stand-in for the ad service, which is not rebuilt here: it loads no ads and keeps the ad
// container out of the way, so the screen runs as it does when no ad is served.
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {}

    static void loadContentAd(Activity activity, LinearLayout container) {
        if(container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {}
}
