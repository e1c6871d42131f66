/*
 * Drives the playlist through the launched screen, its playback service and the playlist manager,
 * and checks the rules of the playlist itself. A receiver registered in setUp records each manager
 * broadcast into seen in arrival order, and assertRowsAfter compares that record with the rows the
 * screen shows. Each test begins with no saved file, and close clears the record between launches.
 * The file tests rewrite one saved file in the app's files directory between launches, while walk
 * and fill exercise a Playlist directly without a screen.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist through the screen and the manager as the app joins them, and its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manager broadcast actions are this prefix plus "broadcast." plus a name, so the receiver
     * strips the prefix and the 10 characters of "broadcast." to get the short name.
     */
    private static final String M = Audio531251_PlaylistManager.getKeyPrefix();
    /**
     * Prefix of the manager's intent extras; STATUS, FILENAME and MAX_AGE_MILLISECS are appended
     * to it.
     */
    private static final String X = "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    /**
     * Name of the saved playlist in the app's files directory, which the screen loads on start and
     * writes after each load or expansion.
     */
    private static final String FILE = "Audio531251_playlist.json";
    /**
     * Short action names in arrival order, with ":" and the status extra appended when there is
     * one, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND".
     */
    private final List<String> seen = new ArrayList<>();
    private Host host;

    /**
     * Runs before every test, so the record covers the first launch as well.
     */
    @Before
    public void setUp() throws Exception {
        this.host = new Host();
        IntentFilter filter = new IntentFilter();
        for(String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(M + "broadcast." + a);
        }
        // A filter matches an intent only if every category on the intent is in the filter, so
        // this lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the app context, so it keeps recording across screen launches and closes
        // within one test.
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, action prefix + "broadcast.ERROR" with status CANCELLED_LOADING
                // becomes "ERROR:CANCELLED_LOADING".
                PlaylistTest.this.seen.add(intent.getAction().substring(M.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /**
     * Takes the screen through its teardown, runs what that leaves pending, then empties the
     * record so the next launch's broadcasts are checked on their own.
     */
    private void close(ActivityController<Activity> screen) {
        screen.pause().stop().destroy();
        this.host.run();
        this.seen.clear();
    }

    /**
     * The given broadcasts must come first, and the last entry must always be PLAYLIST_SAVED. The
     * list must then hold exactly the title array, in order, with each row being a TextView.
     */
    private void assertRowsAfter(Activity screen, String... broadcasts) {
        List<String> expected = new ArrayList<>(asList(broadcasts));
        // Every path checked here, whether load or expansion, ends with a save.
        expected.add("PLAYLIST_SAVED");
        assertEquals(expected, this.seen);
        String[] titles = screen.getResources().getStringArray(R.array.Audio531251_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for(int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView)list.getChildAt(i)).getText().toString());
        }
    }

    /**
     * The refresh, shuffle and repeat items live in the toolbar's menu rather than in an options
     * menu.
     */
    private static Menu menu(Activity screen) {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Shuffle state shows as the shuffle indicator's color filter and repeat state as the repeat
     * indicator's drawable resource. Both are returned as one list so whole states can be
     * compared.
     */
    private static List<Object> indicators(Activity screen) {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        return asList(((ImageView)screen.findViewById(R.id.indicator_shuffle)).getColorFilter(), shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * Changes only the savedAt field of the existing saved JSON and keeps the rest, so an age
     * check can be driven without other changes. The file must already exist, and it is returned
     * so a caller can overwrite it.
     */
    private File writeSavedAt(long savedAt) throws Exception {
        File file = new File(this.host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).put("savedAt", savedAt);
        return Files.write(file.toPath(), json.toString().getBytes("UTF-8")).toFile();
    }

    @Test
    public void firstStartListsTheArraysAndSavesThem() throws Exception {
        // No saved file exists yet, so the manager reports NOT_FOUND and the screen expands the
        // arrays.
        Activity screen = this.host.launch().get();
        assertEquals(screen.getString(R.string.Audio531251_activity_title), ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        for(int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertRowsAfter(screen, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED");
        assertTrue(new File(screen.getFilesDir(), FILE).length() > 0);
    }

    @Test
    public void laterStartLoadsAFreshFileElseExpandsAgain() throws Exception {
        // The first launch creates the file that the next launch finds fresh.
        this.close(this.host.launch());
        ActivityController<Activity> screen = this.host.launch();
        assertRowsAfter(screen.get(), "PLAYLIST_LOADED");
        this.close(screen);
        // Twenty-five hours is past the screen's age limit, so the load is refused as STALE and
        // the arrays are expanded again.
        this.writeSavedAt(System.currentTimeMillis() - 25 * 3600000L);
        screen = this.host.launch();
        assertRowsAfter(screen.get(), "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED");
        this.close(screen);
        // writeSavedAt only supplies the path here; "{" replaces the content and cannot be parsed,
        // which gives ERROR_LOADING.
        Files.write(this.writeSavedAt(0).toPath(), "{".getBytes());
        assertRowsAfter(this.host.launch().get(), "PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED");
    }

    @Test
    public void refreshExpandsTheArraysWithTheSpinnerOn() throws Exception {
        Activity screen = this.host.launch().get();
        this.seen.clear();
        // While the expansion runs, the refresh item shows its action view as a spinner; it
        // collapses only once pending work has run.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh));
        assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        this.host.run();
        assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertRowsAfter(screen, "PLAYLIST_EXPANDED");
    }

    @Test
    public void shuffleAndRepeatChangeWhatFollowsAndStay() throws Exception {
        ActivityController<Activity> screen = this.host.launch();
        Activity a = screen.get();
        // Captured before any change, so it is the state a later reset must return to.
        List<Object> off = indicators(a);
        // Shuffle is turned on by the indicator and repeat by the menu; both paths must update the
        // same state.
        a.findViewById(R.id.indicator_shuffle).performClick();
        a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_single));
        this.host.run();
        List<Object> on = indicators(a);
        assertNotEquals(off.get(0), on.get(0));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, on.get(1));
        // At a track's end ONE_TRACK plays it again; next follows the shuffle order.
        AudioService service = this.host.service(AudioService.class.getName());
        // Index of the playing track before its end is reached.
        int current = service.getPlaylist().getCurrentIndex();
        // Advances the main looper's clock by four seconds so a completion can fire; under
        // ONE_TRACK, playback continues on the same index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        this.host.run();
        assertTrue(service.isPlaying() && current == service.getPlaylist().getCurrentIndex());
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        a.findViewById(R.id.next).performClick();
        this.host.run();
        // The expected next track is the one after current in the shuffle order, wrapping at
        // three. For example, with order [2,0,1] and current 1 at position 2, (2+1)%3 is 0, which
        // gives track 2.
        assertEquals(service.getPlaylist().getItem(order.get((order.indexOf(current) + 1) % 3)).title, ((TextView)a.findViewById(R.id.track_title)).getText().toString());
        this.close(screen);
        a = this.host.launch().get();
        // Both modes and the exact shuffle order must survive closing and reopening the screen.
        assertEquals(on, indicators(a));
        assertEquals(order, Audio531251_PlaylistManager.getCurrentPlaylist().shuffleOrder);
        // Menu check marks are set only when the menu is prepared, so this is called before
        // reading them.
        a.onPrepareOptionsMenu(menu(a));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked() && menu(a).findItem(R.id.repeat_mode_single).isChecked());
        // One click on the repeat indicator moves ONE_TRACK to ALL_TRACKS, which shows the same
        // drawable as at first start.
        a.findViewById(R.id.indicator_repeat).performClick();
        a.onOptionsItemSelected(menu(a).findItem(R.id.shuffle_mode_off));
        this.host.run();
        assertEquals(off, indicators(a));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        a.onPrepareOptionsMenu(menu(a));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked() && menu(a).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h280dp")
    public void theListComesBackWhereItWasLeft() throws Exception {
        ActivityController<Activity> screen = this.host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.scrollBy(0, 1000);
        int first = ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A value above zero proves that the scroll moved the list.
        assertTrue(first > 0);
        this.close(screen);
        list = this.host.launch().get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aPlayWaitingForTheFileTakesTheExpandedPlaylist() throws Exception {
        // A finished download's play intent reaches a service without the playlist, and its file is gone.
        PendingIntent load = PendingIntent.getService(this.host.app, 1, Audio531251_PlaylistManager.createLoadIntent(this.host.app, FILE), 0);
        // Sends a play request for track 2 whose load intent names a file that was never written,
        // so the service has no playlist to play from.
        this.host.app.startService(new Intent(AudioService.ACTION_PLAY, null, this.host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio531251/playlist_0").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
        this.host.run();
        Activity screen = this.host.launch().get();
        AudioService service = this.host.service(AudioService.class.getName());
        // The service must play index 2 of the playlist the screen expands once the load fails.
        assertEquals(screen.getResources().getStringArray(R.array.Audio531251_track_titles)[2], service.getCurrentItem().title);
    }

    /**
     * Starts the manager with an action and an age limit; the filename extra is added only when
     * file is not null, so a null file sends a request with no name.
     */
    private void start(String action, String file, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, this.host.app, Audio531251_PlaylistManager.class).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        this.host.app.startService(file != null ? intent.putExtra(X + "FILENAME", file) : intent);
    }

    @Test
    public void managerChecksAgeNameAndCancel() throws Exception {
        // Writes an empty playlist so that LOAD has a readable file.
        new Playlist.PlaylistLoader(new Playlist()).save(this.host.app, FILE);
        long now = System.currentTimeMillis();
        this.writeSavedAt(now - 5000);
        // The file is five seconds old and the limit is one second, so this load is STALE; with a
        // limit of 0, the next load is accepted.
        this.start("LOAD", FILE, 1000);
        this.start("LOAD", FILE, 0);
        this.host.run();
        // A savedAt one minute in the future is refused as STALE even under a one-day limit.
        this.writeSavedAt(now + 60000);
        this.start("LOAD", FILE, 86400000L);
        // Without a filename, the manager reports ERROR:ERROR_LOADING.
        this.start("LOAD", null, 0);
        this.host.run();
        this.start("LOAD", FILE, 0);
        // CANCEL queued behind a LOAD before either runs: only ERROR:CANCELLED_LOADING is sent,
        // and the load sends nothing of its own.
        this.start("CANCEL", null, 0);
        this.host.run();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
                "ERROR:ERROR_LOADING", "ERROR:CANCELLED_LOADING"), this.seen);
        // The last status is also stored, so it can be read back after the broadcasts.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio531251_PlaylistManager.readStatus(this.host.app));
    }

    // n a manual next, c a track's end, p previous: the index after each, x where none.
    private static String walk(Playlist p, String moves) {
        StringBuilder out = new StringBuilder();
        for(char m : moves.toCharArray()) {
            // 'p' moves back, and any other letter moves forward, with 'n' as a manual trigger and
            // the rest as completion.
            boolean moved = m == 'p' ? p.moveToPrevious() : p.moveToNext(m == 'n' ? Playlist.Trigger.MANUAL : Playlist.Trigger.COMPLETION);
            out.append(moved ? String.valueOf(p.getCurrentIndex()) : "x");
        }
        return out.toString();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = new Playlist();
        // An empty playlist has nowhere to move in either direction.
        assertEquals("xx", walk(p, "np"));
        for(String s : new String[]{"a", "b", "c"}) {
            p.items.add(new AudioItem(s, s, "", AudioItem.Type.ASSET));
        }
        // With repeat OFF the walk starts before the first track: n goes 0,1,2, then stops at the
        // end for both triggers, and p goes back 1,0, then stops at the start.
        assertEquals("012xx10x", walk(p, "nnnncppp"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on completion (0,0), but manual next and previous wrap around: 1,2,0,
        // then 2,1.
        assertEquals("00120211", walk(p, "ccnnnppc"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps on completion: from 1 it goes 2, 0, 1.
        assertEquals("201", walk(p, "ccc"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        // With order [2,0,1], completion after 1 (last position) wraps to 2, and previous from 2
        // (first position) wraps to 1.
        assertEquals("21", walk(p, "cp"));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With repeat OFF, shuffled moves stop at the ends of the order: 2 then 0, 1, end, then
        // back 0, 2, end.
        assertEquals("01x02x", walk(p, "nnnppp"));
        p.setCurrentIndex(1);
        // Shuffling puts the current track first and keeps the order a permutation of every index.
        p.shuffle();
        assertEquals(1, (int)p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
    }

    // Each field that is not static gets a value that is not its default.
    private static <T> T fill(T object) throws IllegalAccessException {
        // An enum value steps to the next constant, wrapping around, and a String field gets its
        // own name. A field holding an Integer zero gets its name's length, so "flags" becomes 5.
        // Null enums, lists and non-Integer numbers are left as they are.
        for(Field field : object.getClass().getDeclaredFields()) {
            if(Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(object);
            if(value instanceof Enum) {
                Object[] constants = field.getType().getEnumConstants();
                field.set(object, constants[(((Enum<?>)value).ordinal() + 1) % constants.length]);
            } else if(field.getType() == String.class || Integer.valueOf(0).equals(value)) {
                field.set(object, field.getType() == String.class ? field.getName() : field.getName().length());
            }
        }
        return object;
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        // A changed value in every handled field makes a field that is dropped on save show up as
        // a mismatch.
        Playlist p = fill(new Playlist());
        // One item with changed fields and one plain stream item, so that both item shapes are
        // written.
        p.items.addAll(asList(fill(new AudioItem(null, null, null, AudioItem.Type.ASSET)), new AudioItem("b", "b", "", AudioItem.Type.STREAM)));
        p.shuffleOrder = new ArrayList<>(asList(1, 0));
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).save(this.host.app, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.host.app, "t.json");
        // Every declared field of the loaded playlist, static ones included, must equal the
        // original's by equals; the field name labels any failure.
        for(Field field : Playlist.class.getDeclaredFields()) {
            field.setAccessible(true);
            assertEquals(field.getName(), field.get(p), field.get(loader.playlist));
        }
    }
}
