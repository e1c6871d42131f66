/*
 * Answers whether the device has a connected active network, and whether that network is Wi-Fi, by
 * asking the connectivity service for the active network's info. Both checks share one lookup and
 * read a missing manager, missing info or failed lookup as not connected.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the active network. Its callers hold no context, so the
 * process's application is taken from the framework.
 */
final class ConnectionChecker {

    private ConnectionChecker() {}

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only TYPE_WIFI passes, so a connected mobile network returns false here but true from
        // isConnected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        try {
            Application application = (Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch(ReflectiveOperationException e) {
            return null;
        }
    }
}
