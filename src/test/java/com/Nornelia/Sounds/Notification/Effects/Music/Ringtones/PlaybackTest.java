/*
 * Drives the Audio531251 screen as a user would: tapping rows, clicking controls, picking options
 * and context menu items. Each helper calls Host.run afterwards so service work and main-looper
 * messages settle before the assertions. The tests then check the screen's views and
 * AudioService's state. Time moves only when wait advances the main looper's clock. Every source
 * that can be opened reports 3000 ms to the player, and an absolute file path that does not exist
 * fails to open. save writes the playlist file the screen loads at start, for tests that need
 * their own tracks.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playback as a user drives it: rows, controls, menus and the service behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Audio531251 screen;
    private AudioService service;

    /**
     * Opens the screen, whose first launch plays the first track.
     */
    private void open() throws Exception {
        this.host = new Host();
        // The Host was created just before this, so the launch starts from cleared statics and a
        // fresh service map.
        this.screen = (Audio531251)this.host.launch().get();
        // Host keeps one instance per service class, so this is the same AudioService the screen
        // bound to.
        this.service = this.host.service(AudioService.class.getName());
    }

    private void click(int id) {
        this.screen.findViewById(id).performClick();
        this.host.run();
    }

    private void tapRow(int position) {
        ((RecyclerView)this.screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        this.host.run();
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
        this.host.run();
    }

    private void menu(int id) {
        this.screen.onOptionsItemSelected(new RoboMenuItem(id));
        this.host.run();
    }

    /**
     * idleFor moves the main looper's clock forward and runs what falls due, such as progress
     * updates and track ends. run then settles whatever those caused.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.run();
    }

    private String text(int id) {
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the now-playing text while playing and the state name otherwise, so one assertion can
     * expect either a title or a state such as a stop.
     */
    private String playing() {
        return this.service.isPlaying() ? this.service.getNowPlayingText() : this.service.getState().name();
    }

    @Test
    public void tapRowPlaysIt() throws Exception {
        this.open();
        // With no saved playlist the rows used here are Chime, Bell and Beep, so row 1 is Bell.
        this.tapRow(1);
        this.wait(1000);
        SeekBar bar = this.screen.findViewById(R.id.seekbar);
        int progress = bar.getProgress();
        assertEquals("Bell", this.text(R.id.track_title));
        // The 3000 ms that the Host reports for every source shows as "0:03" and as the seek bar's
        // max of 3000.
        assertEquals("0:03", this.text(R.id.time_total));
        assertEquals("0:01", this.text(R.id.time_current));
        assertEquals(3000, bar.getMax());
        assertTrue(this.shown(R.id.pause));
        assertFalse(this.shown(R.id.play));
        this.wait(1000);
        // Over a second wait of 1000 ms the bar must advance at least 1000 more, which shows that
        // progress keeps updating.
        assertTrue(progress >= 1000 && bar.getProgress() >= progress + 1000);
    }

    @Test
    public void controlsPauseResumeStopSkipAndSeek() throws Exception {
        this.open();
        this.wait(1000);
        this.click(R.id.pause);
        int paused = this.service.getCurrentPosition();
        assertTrue(this.shown(R.id.play));
        this.wait(500);
        // While paused, the current time is hidden at 500 ms and shown again at 1000 ms.
        assertEquals(View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        this.wait(500);
        assertTrue(this.shown(R.id.time_current));
        this.click(R.id.play);
        assertTrue(this.shown(R.id.pause));
        // Resumed, not restarted: the host's idling may add a few milliseconds.
        assertTrue(paused >= 1000 && Math.abs(this.service.getCurrentPosition() - paused) < 100);
        SeekBar bar = this.screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 2500 (fromUser true), which must seek the
        // player and update the time text to "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        this.host.run();
        assertTrue(this.service.getCurrentPosition() >= 2500);
        assertEquals("0:02", this.text(R.id.time_current));
        this.click(R.id.next);
        assertEquals("Bell", this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals("Chime", this.text(R.id.track_title));
        this.menu(R.id.stop);
        assertTrue(this.shown(R.id.play));
        // After the stop the title is empty and the time and the bar are reset to zero.
        assertEquals("", this.text(R.id.track_title));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertTrue(this.service.isStopped());
        // Another screen's playlist in the service: next only moves this list's cursor.
        this.click(R.id.play);
        Playlist other = new Playlist();
        other.id = "other";
        // The service now holds a playlist other than the screen's, so the next click may only
        // move the screen's cursor. Row 1 turns bold while the service still reports Chime.
        this.service.setPlaylist(other);
        this.click(R.id.next);
        TextView row = ((RecyclerView)this.screen.findViewById(R.id.recycler)).getChildAt(1).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        assertEquals("Chime", this.service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        this.open();
        this.tapRow(2);
        // Beep is the last row and the 3000 ms wait reaches its end. Without repeat, playback
        // stops.
        this.wait(3000);
        assertTrue(this.service.isStopped());
        assertTrue(this.shown(R.id.play));
        // After one click Beep's end plays Beep again. After the second click its end moves on to
        // Chime at the top of the list.
        this.click(R.id.indicator_repeat);
        this.tapRow(2);
        this.wait(3000);
        assertEquals("Beep", this.playing());
        this.click(R.id.indicator_repeat);
        this.wait(3000);
        assertEquals("Chime", this.playing());
        assertEquals("Chime", this.text(R.id.track_title));
        this.click(R.id.indicator_shuffle);
        Playlist list = this.service.getPlaylist();
        this.wait(3000);
        // The current track leads the new order, so the second one follows it.
        assertEquals(list.getItem(list.shuffleOrder.get(1)).title, this.playing());
    }

    @Test
    public void menusActOnTheTrack() throws Exception {
        // 120 strings describe 40 tracks at three strings each: asset file, title and type.
        String[] tracks = new String[40 * 3];
        for(int i = 0; i < tracks.length; i += 3) {
            // i / 3 is the track index, so titles cycle Chime, Bell, Beep. Index 33 gives 33 % 3 =
            // 0, which is Chime.
            String title = new String[]{"Chime", "Bell", "Beep"}[i / 3 % 3];
            tracks[i] = title.toLowerCase() + ".ogg";
            tracks[i + 1] = title;
            tracks[i + 2] = "ASSET";
        }
        this.save(tracks);
        this.open();
        this.menu(R.id.share);
        Intent share = shadowOf(this.screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        // Track 34 plays, the list is at the top, and the menu item brings its row into view.
        this.context(14, 33);
        RecyclerView list = this.screen.findViewById(R.id.recycler);
        // Scrolling to the top leaves row 33 out of layout, so the null check shows that the
        // option item itself has to bring it into view.
        list.scrollToPosition(0);
        this.host.run();
        assertNull(list.getLayoutManager().findViewByPosition(33));
        this.menu(R.id.goto_current_track);
        assertNotNull(list.getLayoutManager().findViewByPosition(33));
        assertNotEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        this.context(14, 2);
        assertEquals("Beep", this.playing());
        this.context(16, 1);
        assertTrue(this.service.isPlaying());
        this.context(16, 2);
        assertTrue(this.service.isPaused());
        assertTrue(this.shown(R.id.play));
        this.context(15, 2);
        this.wait(1000);
        assertEquals("Beep", this.playing());
        this.context(18, 2);
        // This context action puts the position back near zero; below 100 allows for the
        // milliseconds added by the host's idling.
        assertTrue(this.service.getCurrentPosition() < 100);
        assertEquals("0:00", this.text(R.id.time_current));
        this.context(17, 2);
        assertTrue(this.service.isStopped());
        this.menu(R.id.goto_current_track);
        // Once playback has stopped, the same option item shows the no_current_track toast instead
        // of scrolling.
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopBeforeTheServicesAnswerReleasesTheirBinds() throws Exception {
        this.host = new Host();
        // Both services run already, so neither bind is answered before the stop.
        this.service = this.host.service(AudioService.class.getName());
        this.host.service(AudioCacheService.class.getName());
        ActivityController<Audio531251> controller = Robolectric.buildActivity(Audio531251.class).create().start().stop();
        // Stopping before any run must leave no bound connections. After the restart and a run
        // there are exactly two, one for each service.
        assertEquals(0, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.screen = controller.start().resume().visible().get();
        this.host.run();
        assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.tapRow(1);
        assertEquals("Bell", this.playing());
    }

    @Test
    public void missingFileShowsErrorAndMovesOn() throws Exception {
        // "/nowhere/gone.ogg" is an absolute path that does not exist, so the player fails to open
        // it, as on a device.
        this.save("/nowhere/gone.ogg", "Gone", "FILE", "bell.ogg", "Bell", "ASSET");
        this.open();
        assertEquals("Unable to play Gone", this.text(R.id.track_title));
        // Even repeating one track, the broken one is not tried again.
        this.click(R.id.indicator_repeat);
        // Even with repeat on, the 2000 ms wait ends on Bell, inside Bell's 3000 ms, and Gone is
        // not tried again.
        this.wait(2000);
        assertEquals("Bell", this.playing());
        assertEquals("Bell", this.text(R.id.track_title));
    }

    @Test
    public void allTracksFailingStopsEvenRepeatingAll() throws Exception {
        this.save("/nowhere/a.ogg", "A", "FILE", "/nowhere/b.ogg", "B", "FILE");
        this.open();
        // Two clicks give the mode that wraps from the last track to the first (see
        // trackEndFollowsRepeatAndShuffle). Even so, once both tracks have failed, playback stops.
        this.click(R.id.indicator_repeat);
        this.click(R.id.indicator_repeat);
        this.wait(2000);
        assertEquals("Unable to play B", this.text(R.id.track_title));
        this.wait(2000);
        assertTrue(this.service.isStopped());
        assertTrue(this.shown(R.id.play));
    }

    @Test
    public void nextPreviousAndTimeRules() {
        Playlist p = new Playlist();
        for(String url : new String[]{"a", "b", "c"}) {
            p.items.add(new AudioItem(url, url, "", AudioItem.Type.ASSET));
        }
        p.setCurrentIndex(2);
        // Without repeat, a manual next from the last index and a previous from index 0 both
        // return false.
        assertFalse(p.moveToNext(Playlist.Trigger.MANUAL));
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK mode a manual move wraps: previous from 0 goes to 2, and next from 2 goes
        // back to 0.
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order [0, 2, 1], next from index 0 takes order position 1, which is index 2,
        // and previous returns to 0.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        assertTrue(p.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms is 65.999 s, shown as 1:05, so partial seconds are dropped. 3665000 ms is 1 h 1
        // min 5 s, which gains an hour field.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    /**
     * Saves the screen's playlist file with these tracks (url, title, type each), as the app does.
     */
    private void save(String... tracks) throws Exception {
        Playlist p = new Playlist();
        // The id and the file name match what the screen loads at start, so these tracks replace
        // its default list.
        p.id = "Audio531251/playlist_0";
        for(int i = 0; i < tracks.length; i += 3) {
            p.items.add(new AudioItem(tracks[i], tracks[i + 1], "", AudioItem.Type.valueOf(tracks[i + 2])));
        }
        new Playlist.PlaylistLoader(p).save(RuntimeEnvironment.getApplication(), "Audio531251_playlist.json");
    }
}
