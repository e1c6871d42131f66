package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under a file name to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon; the saver and
     * the updater both use this. Each passes its own id, so one ending (the system takes a
     * destroyed service's notification down) does not remove the other's.
     */
    static void startForegroundNotification(Service service, int id) {
        String channelId = AudioCacheService.DEFAULT_NOTIFICATION_CHANNEL_ID;
        NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, channelId)
            .setContentTitle(service.getString(R.string.status_downloading))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if(cache != null) {
            try(OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch(IOException e) {
                // result stays ERROR
            }
        }
        Intent broadcast = new Intent(AudioCacheService.PACKAGE_NAME + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
