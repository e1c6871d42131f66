/*
 * Runs the screen's per-row actions through the context menu: setting a track as ringtone,
 * notification or alarm, the refusals along the way, and sharing. open builds a Host with an
 * optional saved playlist, and grant sets the write-settings app op and the storage permission.
 * select, press and answer stand for the user's menu choice, dialog button and the system's return
 * from a screen started for a result. The content resolver of the service that sets the sound
 * records what was inserted and written.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Storage permission whose grant decides whether the final copy step can run.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Host host;
    private Activity screen;

    /**
     * With items, a saved five-track playlist replaces the bundled one: an asset, a live stream
     * with artist, album and year, a stream with only an album, a stream with only a year, and a
     * file at a path that does not exist.
     */
    private void open(boolean items) throws Exception {
        this.host = new Host();
        if(items) {
            TrackInfoTest.savePlaylist(this.host.app, "{type:ASSET,title:Chime,year:2001,url:'chime.ogg'},"
                    + "{type:STREAM,title:Radio,artist:A,album:B,year:1999,url:'http://127.0.0.1:9/live'},"
                    + "{type:STREAM,title:Talk,album:B,url:'http://127.0.0.1:9/talk'},{type:STREAM,year:1999,url:'http://127.0.0.1:9/news'},"
                    + "{type:FILE,title:Gone,url:'/gone.ogg'}");
        }
        this.screen = this.host.launch().get();
        this.grant(true, true);
    }

    // What the device holds after the user's answers.
    private void grant(boolean settings, boolean storage) {
        // The write-settings app op is allowed or errored, and the storage permission is granted
        // or denied, at the same time.
        shadowOf(this.host.app.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(),
                this.host.app.getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if(storage) {
            shadowOf(this.host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(this.host.app).denyPermissions(STORAGE);
        }
    }

    /**
     * The group picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and the
     * item id carries the row position.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
        this.host.run();
    }

    private void press(int button) {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.host.run();
    }

    // The system returns from the screen started for a result: settings, or the permission request.
    private void answer(boolean granted) {
        // Result data shaped like a permission request's, with 0 meaning granted and -1 denied; it
        // is also delivered when the screen returns from settings.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        // Takes the screen most recently started for a result, so each answer consumes one
        // request.
        shadowOf(this.screen).receiveResult(shadowOf(this.screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        this.host.run();
    }

    private ShadowContentResolver store() {
        // The service's resolver holds the inserts and output streams of the rows it creates.
        return shadowOf(this.host.service(SetRingtoneService.class.getName()).getContentResolver());
    }

    @Test
    public void setsEachTypeAfterPermissionSteps() throws Exception {
        this.open(false);
        byte[] track = this.host.app.getAssets().open("chime.ogg").readAllBytes();
        // The rows the store makes for the copies, each with what is written into it.
        Map<Uri, ByteArrayOutputStream> rows = new HashMap<>();
        // One row for each of the three types, since each set inserts a new audio row.
        for(int id = 1; id <= 3; id++) {
            rows.put(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
        rows.forEach(this.store()::registerOutputStream);
        // Indexed by the RingtoneManager type constants 1, 2 and 4; the other entries are never
        // read.
        String[] folders = {null, "Ringtones", "Notifications", null, "Alarms"};
        for(int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            this.grant(false, false);
            // The alarm type is 4 but its menu group is 3.
            this.select(type == 4 ? 3 : type, 0);
            // With write settings denied, an explanation dialog comes first, and its positive
            // button opens the system's write-settings screen.
            this.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(this.screen).peekNextStartedActivityForResult().intent.getAction());
            this.grant(true, false);
            this.answer(true);
            this.grant(true, true);
            this.answer(true);
            // The type's default now points at a row whose stream holds the asset's exact bytes.
            // Removing the row lets rows.size() count the types already done.
            assertArrayEquals(track, rows.remove(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, type)).toByteArray());
            // Inserts happen in loop order, so the first type's insert is at 0 (with 2 rows left),
            // then at 1 and 2.
            ContentValues values = this.store().getInsertStatements().get(2 - rows.size()).getContentValues();
            assertEquals(folders[type], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(type == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(type == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(type == 4, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    private String groups() {
        // Builds row 0's context menu and concatenates its group ids in order, for example
        // "61234".
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
        ((RecyclerView)this.screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for(int i = 0; i < menu.size(); i++) {
            groups.append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    @Test
    public void refusals() throws Exception {
        this.open(true);
        // Row 1 is a live stream, which cannot be a notification sound.
        this.select(2, 1);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        assertEquals("61234", this.groups());
        shadowOf(this.host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone entry (group 1) is left out of the menu.
        assertEquals("6234", this.groups());
        // A ringtone request that still arrives is refused with a toast.
        this.select(1, 0);
        assertEquals("This device can't take calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed, setting an alarm is refused.
        ShadowEnvironment.setExternalStorageState("removed");
        this.select(3, 0);
        assertEquals("Storage is not available to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");

        // Each refusal ends the request: nothing is asked next and nothing is set.
        this.grant(true, false);
        // Settings are allowed, so the storage permission request comes next, and a denial ends
        // it.
        this.select(2, 0);
        this.answer(false);
        this.grant(false, false);
        this.select(2, 0);
        // Declining the explanation dialog starts nothing.
        this.press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(this.screen).getNextStartedActivityForResult());
        this.select(2, 0);
        this.press(AlertDialog.BUTTON_POSITIVE);
        // Returning from settings without the grant ends the request with no permission prompt.
        this.answer(false);
        assertNull(shadowOf(this.screen).getNextStartedActivityForResult());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_NOTIFICATION));
        // With every grant, a file that is gone can't be copied: the service sets nothing.
        this.grant(true, true);
        // Row 4's file does not exist, so no row is inserted even with every grant.
        this.select(2, 4);
        assertTrue(this.store().getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private String share(int position) {
        // Group 4 shares; the text goes out as an ACTION_SEND started from the app context.
        this.select(4, position);
        Intent sent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTitleDetailsAndAddress() throws Exception {
        this.open(true);
        // Artist, album and year that are present are joined in parentheses, and a stream's
        // address follows; the asset has no address, and an untitled track shows only its address.
        assertEquals("Listening to Radio (A, B, 1999) http://127.0.0.1:9/live", this.share(1));
        assertEquals("Listening to Chime (2001)", this.share(0));
        assertEquals("Listening to Talk (B) http://127.0.0.1:9/talk", this.share(2));
        assertEquals("Listening to http://127.0.0.1:9/news", this.share(3));
    }
}
