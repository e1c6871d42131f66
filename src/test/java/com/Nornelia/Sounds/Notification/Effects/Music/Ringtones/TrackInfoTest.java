/*
 * Opens the track-info dialog from the context menu for an asset, a stream served by a local
 * Shoutcast-style server, a stream whose status page is plain HTML, and a file with tags. Before
 * each run, open starts both servers, saves a fresh four-item playlist and launches the screen.
 * After each run, close stops the servers. A progress dialog shows first while a lookup task runs,
 * and host.run lets it finish. The tests also cover a failed lookup, cancelling a lookup,
 * restoring the dialog after recreation, and parsing the status line.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ShoutcastStubServer stub;
    private HttpServer other;
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Read by the server's handler thread, hence volatile. A count of 0 lets requests through at
     * once.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private Host host;
    private ActivityController<Activity> screen;

    @Before
    public void open() throws Exception {
        // 16 << 20 is 16,777,216 bytes of stream data; the last two arguments come back in the
        // dialog as max listeners 5 and bitrate 128 kbps.
        this.stub = new ShoutcastStubServer(new byte[16 << 20], "Song, live", 5, 128);
        this.stub.start();
        // Answers every path with a page that is not a status line.
        this.other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.other.createContext("/", e -> {
            // Counts each request that reaches the page, to show when a lookup actually goes out.
            this.asked.incrementAndGet();
            try {
                // Waits until released or for at most five seconds, then answers either way.
                this.gate.await(5, TimeUnit.SECONDS);
            } catch(InterruptedException ignored) {
            }
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            e.sendResponseHeaders(200, page.length);
            e.getResponseBody().write(page);
            e.close();
        });
        this.other.start();
        // Placeholders for the title, the quoted description and the quoted address.
        String item = ",{type:STREAM,title:%s,description:'%s',url:'%s'}";
        this.host = new Host();
        // Positions are 0 the asset, 1 the stub's stream with a description of 3,200 characters so
        // the dialog scrolls, 2 the HTML server and 3 a file in the files directory.
        savePlaylist(this.host.app, "{type:ASSET,title:Chime,description:Clear,url:'chime.ogg'}"
                + String.format(item, "Radio", "On air. ".repeat(400), this.stub.getStreamUrl())
                + String.format(item, "Other", "Elsewhere", "http://127.0.0.1:" + this.other.getAddress().getPort() + "/live")
                + ",{type:FILE,title:Tone,description:Mine,url:'" + this.host.app.getFilesDir() + "/tone.ogg'}");
        this.screen = this.host.launch();
    }

    // A recent saved playlist, which the screen loads instead of the bundled one. The app's
    // org.json reader takes names and plain words unquoted.
    static void savePlaylist(Context app, String items) throws IOException {
        // Mode 0 is private, and the file is replaced each time.
        try(FileOutputStream out = app.openFileOutput("Audio531251_playlist.json", 0)) {
            // A savedAt of now keeps the file within the screen's age limit.
            out.write(("{savedAt:" + System.currentTimeMillis() + ",state:Stopped,source:FILE,flags:0,hierarchyType:0,userAccessFlags:0,"
                    + "shuffleMode:SEQUENTIAL,repeatMode:OFF,updatePolicy:AUTOMATIC,currentIndex:0,items:[" + items + "]}").getBytes());
        }
    }

    @After
    public void close() {
        this.stub.stop();
        this.other.stop(0);
    }

    /**
     * Group 6 is the track-info action, and the item id is the row position.
     */
    private void select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        this.screen.get().onContextItemSelected(item);
    }

    private Dialog info(int position) {
        this.select(position);
        this.host.run();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Null for a hidden field, so an absent section can be told apart from empty text.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        this.select(0);
        // Before pending work runs, only the progress dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        this.host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Clear", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // A file's own tags show, read as the device's retriever reads them.
        String path = this.host.app.getFilesDir() + "/tone.ogg";
        // Tags are registered for the file's path before the lookup reads it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sound Lab");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        dialog = this.info(3);
        assertEquals("Tone Sound Lab Signals 2026 Mine", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text) + " "
                + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text) + " " + text(dialog, R.id.description_text));
    }

    @Test
    public void streamShowsStatusFromStub() throws Exception {
        // Connecting as a listener raises the stub's listener count that the dialog reports.
        try(Socket listener = new Socket("127.0.0.1", new URL(this.stub.getStreamUrl()).getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
            // A first byte means the stub counts this listener; the rest is left unread.
            listener.getInputStream().read();
            Dialog dialog = this.info(1);
            // The stream's title is followed by a blank line and the song now playing.
            assertEquals("Radio\n\nSong, live", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 5\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void badStatusPageIsNotAskedAgainUntilALookupSucceeds() {
        for(int i = 0; i < 2; i++) {
            Dialog dialog = this.info(2);
            assertEquals("Other", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("Elsewhere", text(dialog, R.id.description_text));
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The count stays 1 on the second pass, so the page that failed to parse is not
            // requested again.
            assertEquals(1, this.asked.get());
        }
        // A successful lookup for the stub's stream clears that, and the next lookup of row 2
        // reaches the page again.
        assertNotNull(text(this.info(1), R.id.shoutcast_text));
        assertEquals("Other", text(this.info(2), R.id.title_text));
        assertEquals(2, this.asked.get());
        // A server that can't be reached is no bad page: the progress goes, a toast, no info.
        this.stub.stop();
        // With the stub stopped, the connection fails and is reported as an error.
        Dialog last = this.info(1);
        assertTrue(last instanceof ProgressDialog && !last.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsLookupAndInfoSurvivesRecreation() {
        // The status page is held back until the user has cancelled.
        this.gate = new CountDownLatch(1);
        // The lookup is held at the page until the gate opens.
        this.select(2);
        // The activity keeps the running task in this field, which is read here so its state can
        // be checked after the cancel.
        MetadataTask task = ((Audio531251)this.screen.get()).trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the cancel's main-thread work before the page is released.
        shadowOf(Looper.getMainLooper()).idle();
        this.gate.countDown();
        this.host.run();
        assertTrue(task.isCancelled());
        // No dialog follows the cancelled lookup.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        ScrollView scroll = this.info(1).findViewById(R.id.scrollview);
        // The dialog's scroll position is expected to come back after recreation.
        scroll.scrollTo(0, 100);
        // Recreation must bring back the same text and the 100-pixel scroll position.
        this.screen.recreate();
        this.host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Radio\n\nSong, live", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(100, ((ScrollView)dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusLineNeedsSevenFieldsWithNumbersFirst() {
        // Six fields, a non-number in the third field, and an empty body each fail to parse.
        for(String body : new String[]{"1,1,1,5,1,128", "1,1,x,5,1,128,Song", ""}) {
            assertNull(ShoutcastInfoTask.parse("<html><body>" + body + "</body></html>"));
        }
    }
}
