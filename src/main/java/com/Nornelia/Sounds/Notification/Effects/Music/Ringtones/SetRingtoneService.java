package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, registers the copy with
 * the media store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a
 * local broadcast carrying the RINGTONE_TYPE extra.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String action = ACTION_ERROR;
        // Assets live under the playlist's folder; files are named by their full path.
        String source = item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? this.getAssets().open(source) : new FileInputStream(source)) {
            String name = new File(source).getName();
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            String path = target.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = this.getContentResolver();
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // From API 29 the public folders are always on the primary external volume.
            Uri contentUri = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy to the same path would otherwise stand beside the new
            // one. The store may refuse to delete a row this app doesn't own; the set goes ahead.
            try {
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (SecurityException e) {
                // Expected when the row belongs to another app; nothing to report.
            }

            Uri uri;
            if(scoped) {
                // From API 29 the store ignores or refuses a given path: it makes the file itself
                // from a folder and a name, and the app writes through the new row.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = resolver.insert(contentUri, values);
                if(uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(contentUri, values);
            }

            if(uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // IllegalArgumentException is how the media store rejects values it can't place.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }
}
