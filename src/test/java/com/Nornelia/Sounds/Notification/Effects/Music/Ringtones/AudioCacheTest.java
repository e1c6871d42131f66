/*
 * Drives downloads through the Audio531251 screen against an HttpServer on loopback, using the
 * Host to deliver service intents, run worker threads and idle loopers. The server answers each
 * playlist path in its own way, and the context menu starts, cancels or deletes downloads. The
 * tests then read the cache directory, AudioCacheService's items and the cache files the app
 * writes. The last test uses AudioCacheMap directly to check file naming, status reports, eviction
 * on merge and loading order.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads of tracks served on loopback, through the screen's context menu, and the cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    // Positions in the playlist; 0 is an asset track, which plays at start.
    private static final String[] PATHS = {null, "/track.ogg", "/slow.ogg", "/missing.ogg", "/page.ogg"};
    /**
     * 5000 bytes (4 x 1250) that every audio answer serves, so a cached file can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = "OggS".repeat(1250).getBytes();

    /**
     * Counted down once the request for PATHS[2] reaches the server, so a test can wait until that
     * download is really running.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Keeps the PATHS[2] answer from being sent until a test counts it down, or for at most 10
     * seconds.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private ActivityController<?> controller;

    /**
     * A new process has no registered caches and no receivers of earlier services; statics
     * outlive a test in this JVM.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from getAddress.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if(path.equals(PATHS[2])) {
                // Held until released, so a cancel reaches the running download.
                this.asked.countDown();
                try {
                    this.hold.await(10, TimeUnit.SECONDS);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // PATHS[4] is served as HTML and PATHS[3] gets a 404, with the same body either way.
            // errorsKeepNoFile expects both to end as ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.equals(PATHS[4]) ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(path.equals(PATHS[3]) ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        this.server.start();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Releases a handler that may still be held, so it does not sit out its 10 second wait
        // while the server stops.
        this.hold.countDown();
        this.server.stop(0);
    }

    private String url(int position) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + PATHS[position];
    }

    /**
     * Saves the playlist the screen loads at start, then opens the screen.
     */
    private void launch() throws Exception {
        // The id and the file name are the ones the screen loads. Track 0 is an asset, and tracks
        // 1 to 4 are the server's URLs at the same positions as PATHS.
        Playlist playlist = new Playlist();
        playlist.id = "Audio531251/playlist_0";
        playlist.items.add(new AudioItem("chime.ogg", "Chime", "", AudioItem.Type.ASSET));
        for(int i = 1; i < PATHS.length; i++) {
            playlist.items.add(new AudioItem(this.url(i), "Track " + i, "", AudioItem.Type.AUDIO));
        }
        // The Host is built before saving because its constructor clears the static broadcast
        // manager and cache registry, as for a new process.
        this.host = new Host();
        new Playlist.PlaylistLoader(playlist).save(this.host.app, "Audio531251_playlist.json");
        this.controller = this.host.launch();
    }

    /**
     * The position becomes the item id and the group picks the action; onContextItemSelected is
     * called directly, with no menu shown.
     */
    private void menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.controller.get().onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return this.host.service(AudioCacheService.class.getName());
    }

    private File cachedFile(int position) {
        // Builds the name with the same AudioCacheMap.createFileName the service uses, so it
        // points where the download should land.
        return new File(this.cache().getCacheDirectory(), AudioCacheMap.EMPTY.createFileName(this.url(position)));
    }

    @Test
    public void downloadAndPlay() throws Exception {
        this.launch();
        List<String> statuses = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status broadcasts for track 1 are kept, so the exact sequence of its
                // statuses can be compared.
                if(AudioCacheTest.this.url(1).equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                    statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(receiver, filter);
        this.menu(11, 1);
        // run keeps delivering intents, running service work and idling the main looper until
        // nothing is left. This covers the queue, the download and the playback that follows it.
        this.host.run();
        assertArrayEquals(AUDIO, Files.readAllBytes(this.cachedFile(1).toPath()));
        assertTrue(this.cache().isReady(this.url(1)));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        AudioService audio = this.host.service(AudioService.class.getName());
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(this.url(1), audio.getCurrentItem().url);
    }

    @Test
    public void queueCancelAndDelete() throws Exception {
        this.launch();
        // Both requests go in before any delivery, so track 2 is taken first and track 1 waits
        // behind it.
        this.menu(12, 2);
        this.menu(12, 1);
        // The worker starts track 2 and waits for the held answer; track 1 waits in the queue.
        this.host.deliver();
        assertTrue(this.asked.await(10, TimeUnit.SECONDS));
        // The cancels arrive while track 2's answer is still held by the server, which tests
        // cancelling a running download and a queued one.
        this.menu(13, 2);
        this.menu(13, 1);
        this.host.deliver();
        // Only now does the server send track 2's bytes, after the cancel has been handed over.
        this.hold.countDown();
        this.host.run();
        for(int position = 1; position <= 2; position++) {
            assertFalse(this.cachedFile(position).exists());
            assertEquals(CacheItem.CacheStatus.CANCELLED, this.cache().getItem(this.url(position)).status);
        }
        // A request after the cancel runs.
        this.menu(12, 2);
        this.host.run();
        assertArrayEquals(AUDIO, Files.readAllBytes(this.cachedFile(2).toPath()));
        assertTrue(this.cache().getItem(this.url(2)).downloaded);
        this.menu(19, 2);
        this.host.run();
        assertFalse(this.cachedFile(2).exists());
        CacheItem item = this.cache().getItem(this.url(2));
        assertFalse(item.downloaded);
        // After the delete the entry stays tracked but goes back to READY with downloaded false.
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }

    @Test
    public void cacheOutlivesTheApp() throws Exception {
        // The screen's own cache file from before the shared one.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgressWithStatus(this.url(3), 1234, CacheItem.CacheStatus.STOPPED);
        try(FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio531251_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        this.launch();
        // The launch has to consume the old per-screen file: it is gone, and its entry turns up in
        // the shared cache after the restart.
        assertFalse(this.host.app.getFileStreamPath("Audio531251_cache.dat").exists());
        this.menu(12, 1);
        this.host.run();
        // Closed: the unbound cache service is destroyed, then the process ends.
        this.controller.pause().stop().destroy();
        // Host never destroys a service that is not an IntentService, so the test calls onDestroy
        // itself, as the system would for the unbound cache service.
        this.cache().onDestroy();
        this.host.run();
        // A new Host is a new process.
        this.launch();
        // Track 1, downloaded in the first process, is still ready, and track 3 keeps the status
        // and progress from the old file.
        assertTrue(this.cache().isReady(this.url(1)));
        CacheItem merged = this.cache().getItem(this.url(3));
        assertEquals(CacheItem.CacheStatus.STOPPED, merged.status);
        assertEquals(1234, merged.progress);
    }

    @Test
    public void errorsKeepNoFile() throws Exception {
        this.launch();
        this.menu(12, 3);
        this.menu(12, 4);
        // Both the 404 and the HTML answer end as ERROR, and neither leaves a file behind.
        this.host.run();
        for(int position = 3; position <= 4; position++) {
            assertEquals(CacheItem.CacheStatus.ERROR, this.cache().getItem(this.url(position)).status);
            assertFalse(this.cachedFile(position).exists());
        }
        ConnectivityManager manager = (ConnectivityManager)this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the next download request is refused before the URL is tracked.
        shadowOf(manager).setActiveNetworkInfo(null);
        this.menu(11, 1);
        this.host.run();
        assertFalse(this.cache().isTracked(this.url(1)));
        assertFalse(this.cachedFile(1).exists());
        // The refused download is not counted: the next one's end takes the notification down
        // and saves the cache.
        shadowOf(manager).setActiveNetworkInfo(network);
        this.menu(12, 1);
        this.host.run();
        // Foreground is stopped only after this download ends, which shows the refused one was
        // never counted as running. The shared cache file written then records track 1 as ready.
        assertTrue(shadowOf(this.cache()).isForegroundStopped());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try(InputStream in = this.host.app.openFileInput("audio_cache.dat")) {
            saved.readFrom(in);
        }
        assertTrue(saved.isReady(this.url(1)));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        this.launch();
        String p = AudioCacheService.PACKAGE_NAME;
        File target = new File(this.cache().getCacheDirectory(), "other_track.ogg");
        // Starts FileDownloader directly with its extras, naming another cache file ("other.dat")
        // as the place to record the result.
        Intent download = new Intent(this.host.app, FileDownloader.class).putExtra(p + ".extra.FROM_URI", this.url(1))
                .putExtra(p + ".extra.TO_PATH", target.getPath()).putExtra(p + ".extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(p + ".extra.TIMESTAMP", System.currentTimeMillis());
        this.host.app.startService(download);
        this.host.run();
        // The service's own cache is another key; the updater writes that key's file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        try(InputStream in = this.host.app.openFileInput("other.dat")) {
            other.readFrom(in);
        }
        assertTrue(other.isReady(this.url(1)));
        assertEquals(target.getPath(), other.getFilePath(this.url(1)));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(this.url(1)));
        // The service's current cache is not touched, because the result goes only to the file
        // named in the intent.
        assertFalse(this.cache().isTracked(this.url(1)));
        // Loading that file makes it the service's cache.
        this.host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, this.host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        this.host.run();
        // ACTION_LOAD_CACHE switches the service's current key to the loaded file, whose entry
        // then makes track 1 ready.
        assertEquals("other.dat", this.cache().currentKey);
        assertTrue(this.cache().isReady(this.url(1)));
    }

    @Test
    public void cacheMapRules() throws Exception {
        List<String> events = new ArrayList<>();
        // Capacity 2, so a third entry evicts the eldest. The deletion listener and the status
        // listener both write to one list, which fixes the order of events.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> events.add("deleted " + url + " " + deleted));
        map.statusListener = (url, status) -> events.add(url + " " + status);
        String url = "http://127.0.0.1/a/My%20Song.ogg";
        String name = map.createFileName(url);
        // The name is a hex prefix then the last path segment with "%20" turned into "_". The
        // prefix differs when only the directory differs, as the next check shows.
        assertTrue(name, name.matches("[0-9a-f]+_My_Song\\.ogg"));
        assertNotEquals(name, map.createFileName("http://127.0.0.1/b/My%20Song.ogg"));
        // Only a change of status is reported.
        map.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // Setting QUEUED a second time causes no new event, because only a change of status is
        // reported.
        map.setStatus(url, CacheItem.CacheStatus.QUEUED);
        map.setStatus("b", CacheItem.CacheStatus.READY);
        map.setFileName(url, name);
        map.setCached(url, true);
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Merged entries replace the map's own and count as the newest; the eldest goes, with its file.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("b", CacheItem.CacheStatus.PAUSED);
        other.setStatus("c", CacheItem.CacheStatus.ERROR);
        // After the merge the map holds url, b and c, which is over capacity 2. Merged entries
        // count as newest, so url is evicted and its cached file is deleted.
        map.merge(other);
        assertFalse(file.exists());
        // Merged entries report no status change: neither "b PAUSED" nor "c ERROR" appears.
        assertEquals(Arrays.asList(url + " QUEUED", "b READY", "deleted " + url + " true"), events);
        assertEquals(CacheItem.CacheStatus.PAUSED, map.getStatus("b"));
        // A loaded file gives way to entries set since it was written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(bytes);
        AudioCacheMap loaded = new AudioCacheMap(2, null);
        loaded.setStatus("c", CacheItem.CacheStatus.DOWNLOADING);
        // The file holds b PAUSED and c ERROR. Reading it keeps c as DOWNLOADING, set before the
        // read, and takes b from the file.
        loaded.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(CacheItem.CacheStatus.PAUSED, loaded.getStatus("b"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, loaded.getStatus("c"));
    }
}
