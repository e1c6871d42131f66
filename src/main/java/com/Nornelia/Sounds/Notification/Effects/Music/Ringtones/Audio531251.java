/*
 * Shows a playlist of audio tracks in a list and lets the user play them, change shuffle and
 * repeat modes, view track details, share a track, or set one as ringtone, notification or alarm
 * sound. Playback runs in a bound AudioService, and cache bookkeeping runs in a bound
 * AudioCacheService. Playlist loading, expanding and saving are requested from
 * Audio531251_PlaylistManager by intent, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver. The playlist
 * field is shared by every path: it is replaced on load or expand, handed to the service, drawn by
 * the adapter and scanned by CacheSyncTask. Service connections and playlist arrival can happen in
 * either order, so auto-play and cache sync are each attempted from both places.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the click listener for the playback controls and as the item-click and context-menu
 * listener passed to PlaylistAdapter in refreshPlaylistAdapter.
 */
public class Audio531251 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable, which asks whether the
     * "material" theme is active.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate finds this class's name in the activity_000_classes array. The share
     * actions pass it to ActivityTitles.getTitle for the fallback text.
     */
    int activityIndex = -1;
    /**
     * Holds a ringtone request while permission dialogs or the system settings screen are open.
     * The values are request codes 1, 2 or 3 and a track position, and -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM and is replaced in every onStart with the value stored in
     * PodcastPreferences.
     */
    private PlayerType playerType;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private int controlsBackgroundColor;
    /**
     * Primary and secondary control colors. They keep these constructor values until
     * applyControlColors assigns colors from the theme or the toolbar swatch.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved across recreation and compared with the no_track string to decide whether a title
     * may be overwritten.
     */
    private String statusText;
    /**
     * serviceBound becomes true only in the connection callback. bindRequested becomes true as
     * soon as bindService is called, so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Only one sync runs at a time: startCacheSync starts a new one only when this is null or the
     * previous task has finished.
     */
    private Audio531251.CacheSyncTask cacheSyncTask;
    /**
     * Toggled by the blink runnable on each tick. It decides whether the next tick shows or hides
     * the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, which is the
     * main thread. The track-info callbacks post their dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It takes priority over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service's counterparts of serviceBound and bindRequested. They are set in
     * cacheConnection and onStart and cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheControl cacheLoadTask;
    /**
     * On connect, the UI is refreshed, the activity and the service are brought to a common
     * playlist, and any pending auto-play is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceRef provides the AudioService
            // instance that all later calls go through.
            Audio531251.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio531251.this.serviceBound = true;
            Audio531251.this.refreshPlaybackUi();
            // A service paused on this playlist shows the paused state by blinking the current
            // time.
            if(Audio531251.this.audioService != null && Audio531251.this.isPlayingThisPlaylist() && Audio531251.this.audioService.getState() == AudioService.State.Paused) {
                Audio531251.this.startBlink();
            }

            // If the playlist has not arrived yet, this block is skipped and
            // refreshPlaylistAdapter does the syncing and auto-play later.
            if(Audio531251.this.playlist != null && Audio531251.this.audioService != null) {
                Playlist servicePlaylist = Audio531251.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance, so its current index and state match what is playing. A
                    // service holding a different non-empty playlist is left untouched.
                    if(Audio531251.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio531251.this.playlist = servicePlaylist;
                        // Resets the service's skip counter and turns auto-resume off before
                        // playback is driven from this screen.
                        Audio531251.this.audioService.skipCount = 0;
                        Audio531251.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio531251.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist.
                    Audio531251.this.audioService.setPlaylist(Audio531251.this.playlist);
                    Audio531251.this.audioService.skipCount = 0;
                    Audio531251.this.audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over the start-of-list default.
                // Both flags are cleared, so auto-play happens at most once per launch.
                if(Audio531251.this.autoPlayTrack >= 0) {
                    Audio531251.this.playTrackAt(Audio531251.this.autoPlayTrack);
                    Audio531251.this.autoPlayTrack = -1;
                    Audio531251.this.autoPlayOnStart = false;
                } else if(Audio531251.this.autoPlayOnStart) {
                    Audio531251.this.playTrackAt(0);
                    Audio531251.this.autoPlayOnStart = false;
                }
            }

            // The shuffle and repeat indicators are redrawn now that the service can supply the
            // modes when preferences are unavailable.
            Audio531251.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            Audio531251.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" key, this
     * activity's own cache file is merged into it, and the cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio531251.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio531251.this.cacheBound = true;
            AudioCacheService cache = Audio531251.this.audioCacheService;
            // Three cases: no cache loaded switches to the shared key with false; a loaded cache
            // under another non-empty key is registered and saved before switching with false; a
            // loaded cache with an empty or null key switches with true.
            if(cache.cache != null) {
                if(!"audio_cache.dat".equals(cache.currentKey)) {
                    if(cache.currentKey != null && cache.currentKey.length() > 0) {
                        AudioCacheService.registerCache(cache.currentKey, cache.cache);
                        cache.saveCache(cache.currentKey);
                        cache.switchCache("audio_cache.dat", false);
                    } else {
                        cache.switchCache("audio_cache.dat", true);
                    }
                }
            } else {
                cache.switchCache("audio_cache.dat", false);
            }

            // Merges this activity's own cache file into the shared one.
            if(!AudioCacheService.wasNotFound(cache, "Audio531251_cache.dat") && !"Audio531251_cache.dat".equals(cache.currentKey)) {
                // The merge runs in AudioCacheLoader, started through the cache service's context,
                // with MERGE_AND_DELETE set.
                Intent mergeIntent = new Intent(cache, AudioCacheLoader.class);
                mergeIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", "Audio531251_cache.dat");
                mergeIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cache.startService(mergeIntent);
            }

            // The cache connection may arrive after the playlist, so the sync is tried from here
            // as well.
            Audio531251.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheLoadTask is dropped together with the connection flag.
            Audio531251.this.cacheBound = false;
            Audio531251.this.cacheLoadTask = null;
        }
    };
    /**
     * Created in the constructor around the runnable that toggles the current time's visibility.
     * startBlink and stopBlink run it.
     */
    private BlinkScheduler blinker;
    /**
     * Null until it is built from resources in onCreate or delivered by a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast. Nearly every method checks for null first.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefresh is true. startRefreshAnimation expands its
     * action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the options menu.
     * The value survives recreation through the saved bundle.
     */
    private boolean needRefresh;
    /**
     * Remembers that a progress spinner was requested before the menu existed. onCreateOptionsMenu
     * starts it once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Set from Playlist.isExpandable. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections shown by dialog 2. They are filled by applyTrackInfo or
     * FileInfoCallback.onInfoLoaded and saved in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up while progress dialog 3 is showing. A non-null value
     * after recreation means a lookup is still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is kept so the progress dialog's cancel or onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Written by the lookup callbacks and read by differsFromLastBadHtml before a stream lookup
     * starts. Null means nothing is recorded.
     */
    volatile String lastBadHtml;
    /**
     * Control views are looked up lazily and cached. onStop clears progressBar and trackTitleView
     * so they are fetched again afterwards.
     */
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Runs once a second while the service reports playing, moving the seek bar and the current
     * time text.
     */
    private final Runnable progressUpdater;

    /**
     * Sets field defaults and builds the two runnables. The views they touch are looked up later,
     * so both runnables check for null views.
     */
    public Audio531251() {
        this.playerType = PlayerType.STREAM;
        // Placeholder colors used until applyControlColors runs at the end of onCreate.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Makes the current time blink while playback is paused.
        this.blinker = new BlinkScheduler(new Runnable() {
            @Override
            public final void run() {
                if(Audio531251.this.currentTimeView != null) {
                    // INVISIBLE keeps the view's space, so the controls do not shift while blinking.
                    Audio531251.this.currentTimeView.setVisibility(Audio531251.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    // Each tick flips the flag, so the view alternates between shown and hidden at
                    // the BlinkScheduler's interval.
                    Audio531251.this.blinkVisible = !Audio531251.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio531251.this.audioService != null && Audio531251.this.progressBar != null) {
                    int currentPos = Audio531251.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The bar is then given -1 and
                    // the time reads "0:00".
                    if(currentPos != -1) {
                        Audio531251.this.progressBar.setProgress(currentPos);
                        Audio531251.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Audio531251.this.progressBar.setProgress(currentPos);
                        Audio531251.this.setCurrentTimeText("0:00");
                    }

                    // Rescheduling stops as soon as the service is not playing. refreshPlaybackUi
                    // posts it again when playback resumes.
                    if(Audio531251.this.audioService.isPlaying()) {
                        Audio531251.this.progressBar.postDelayed(Audio531251.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Builds the share text for one track. Example: title "Rain", artist empty, album "Sky", year
     * "2001" gives "Rain (Sky, 2001)". With a shareable URL, a space and the URL follow. With no
     * title, the URL alone is used. The result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Example: artist "Ann" and year "1999" give "Rain (Ann, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // The URL is appended only when the item reports a shareable URL. Otherwise the
                // decorated title stands alone.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Without a title, the item's URL is the text, or it stays empty when the URL is
                // missing too.
                String url = item.url;
                if(url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a sound. It records the request first, so the dialog listeners and
     * onRequestPermissionsResult can still find the track after the system prompt returns.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access must be asked for first.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports an earlier denial. The
            // positive button requests the permission, and the negative one, any other button or
            // cancel drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio531251.this.pendingRequestCode = -1;
                                Audio531251.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio531251.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio531251.this.pendingRequestCode);
                                return;
                            default:
                                Audio531251.this.pendingRequestCode = -1;
                                Audio531251.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio531251.this.pendingRequestCode = -1;
                        Audio531251.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The system answer arrives in onRequestPermissionsResult under this same request
            // code, whose cases 1 to 3 mirror the switch below.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4.
        switch(requestCode) {
            case 1:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the sound is set, so a later permission result cannot repeat the request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.LOAD", null, this, Audio531251_PlaylistManager.class);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531251_playlist.json");
        // onCreate passes one day normally, and 0 while track info is showing or pending.
        // onRestart passes one day.
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the stream fields for dialog 2. Artist, album and year are always blanked, and the
     * description comes from the item itself.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // TrackInfo.empty() is compared by identity and treated like null, so it produces only the
        // item title and no statistics.
        if(info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is added below the item title after a blank line. Example:
            // "Radio One", blank line, "Live Set".
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // Five lines: online or offline (streamStatus non-zero means online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: the task and item are cleared at once, and the dialog work is posted to the
     * handler, so it runs on the main thread after the calling callback returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog first, so it does not stay under the info
                    // dialog.
                    Audio531251.this.removeDialog(3);
                    Audio531251.this.applyTrackInfo(item, info);
                    Audio531251.this.trackInfoScrollY = 0;
                    Audio531251.this.showingTrackInfo = true;
                    Audio531251.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Shows the mode through tint: SHUFFLE keeps the current icon in the primary color, and
     * SEQUENTIAL resets the icon and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, which may be
     * the same object, then redraws the indicator and persists the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE builds a fresh shuffle order for the local playlist. Switching back
        // leaves the existing order in place.
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        // The service's playlist is read only when the service is bound. Otherwise only the local
        // playlist changes.
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleSet = false;
                // Reuses this activity's shuffle order when it fits the service's playlist.
                if(this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A copy, so later reshuffles of one playlist do not change the other's order.
                    // Example: a local order of 5 entries is copied onto a 5-item service
                    // playlist, while a 6-item service playlist shuffles itself.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    shuffleSet = true;
                }

                if(!shuffleSet) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Written under PLAYLIST_MODE, which loadShuffleMode reads back, so the choice outlives
        // this activity.
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent. The shuffle indicator click passes a message
        // and gets a toast.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service is updated first, then the local playlist, the indicator and the REPEAT_MODE
     * preference that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, so each caller tells them apart by the which
     * argument. Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button appears only when playback has started and the service holds this playlist.
     * In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean showPause;
        if(started && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looks the file up in the cache service's directory. It is false when the cache service is
     * unbound or the name is empty. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Decides whether a stream lookup should run. A null URL returns false, so such an item gets
     * the empty info dialog without a lookup.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Always shows its explanation dialog first. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio531251.this.pendingRequestCode = -1;
                        Audio531251.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Uses the MANAGE_WRITE_SETTINGS screen, where the user grants the
                        // permission that Settings.System.canWrite checks.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Nornelia.Sounds.Notification.Effects.Music.Ringtones"));
                        Audio531251.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio531251.this.pendingRequestCode = -1;
                        Audio531251.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio531251.this.pendingRequestCode = -1;
                Audio531251.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the reloaded playlist to the service, keeping it on the track it is currently at.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist exists.
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.beginSync();
                Playlist old = this.playlist;
                // same stays true when the old and current playlists are one object, or when all
                // ten listed fields are equal. Only a differing service playlist needs its
                // position carried over.
                boolean same = true;
                if(old != current) {
                    if(old != null) {
                        if(!ObjectUtils.equal(current.label, old.label) || !ObjectUtils.equal(current.id, old.id)
                                || !ObjectUtils.equal(current.owner, old.owner) || !ObjectUtils.equal(current.folder, old.folder)
                                || !ObjectUtils.equal(current.shuffleMode, old.shuffleMode) || !ObjectUtils.equal(current.origin, old.origin)
                                || !ObjectUtils.equal(current.repeatMode, old.repeatMode) || !ObjectUtils.equal(current.updatePolicy, old.updatePolicy)
                                || !ObjectUtils.equal(current.items, old.items) || !ObjectUtils.equal(current.shuffleOrder, old.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if(!same) {
                    // A service playing some other playlist keeps it, and the new one is not
                    // handed over.
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is kept when it points at the item the
                    // service is playing. Otherwise the item is searched for in the new playlist.
                    int index = current.getCurrentIndex();
                    // The search tries item equality first, then a case-insensitive URL match.
                    // Example: a playing URL "A.MP3" matches "a.mp3" at position 3, so index
                    // becomes 3.
                    if(index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if(item != null) {
                            if(newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for(int n = 0; n < size; n++) {
                                    if(item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if(index == -1) {
                                String url = item.url;
                                if(newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for(int n = 0; n < size; n++) {
                                        if(url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, meaning no match, leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist, including when
                // the two were already the same.
                newPlaylist.state = this.audioService.getState();
            }

            // A service without any playlist also receives the new one here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.skipCount = 0;
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace each other instead of
     * queuing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // Created once with empty text. Each later call only swaps the text and shows it
                // again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Recolors the playback controls. onCreate passes -1, meaning use the toolbar theme, and
     * onToolbarSwatchReady passes the swatch's text color.
     */
    private void applyControlColors(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if(color == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, themeRes));
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary color equals the primary unless a toolbar theme exists, in which case it
        // is derived from the theme and the primary color.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledContext(this, themeRes), this.primaryColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color. Their update methods later switch to
        // the primary color for active modes.
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony for the ringtone type. Each failure shows a long toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem theItem;
                // An out-of-range index gives a null item, which leads to the could-not-get-item
                // toast.
                if(this.playlist.isValidIndex(trackIndex)) {
                    theItem = this.playlist.getItem(trackIndex);
                } else {
                    theItem = null;
                }

                if(theItem != null) {
                    // The toast names the sound type through getRingtoneTypeName, so it reads as
                    // ringtone, notification or alarm sound.
                    if(theItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio cannot take a ringtone. Notification and alarm
                    // sounds are still allowed.
                    if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts
                    // go to SetRingtoneReceiver, registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", theItem);
                    intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time view up once and reuses it. The text is dropped while the controls are
     * not inflated.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Moves the playlist to the position and starts it in the service. When the service is unbound
     * or the adapter has no item there, only the local index changes.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The adapter lookup also serves as the range check: no item means nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(position):null;
        // The service receives this playlist, with a reset skip counter and auto-resume off,
        // before the play intent names the track.
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.skipCount = 0;
            this.audioService.setAutoResume(false);
            // Built from the service's own play action and class, with the track index as an
            // extra.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Cleared so refreshPlaybackUi looks the view up again and rewrites the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind, and the
            // connection callback refreshes the UI.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }

    }

    /**
     * Same lazy lookup as setTotalTimeText. The blink runnable and stopBlink also rely on this
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Maps a RingtoneManager type to its display string.
     */
    private String getRingtoneTypeName(int theType) {
        int typeNameResId;
        switch(theType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // The three cases cover every type passed by this activity's callers. Anything
                // else throws.
                throw new IllegalArgumentException("Invalid type: " + theType);
        }

        return this.getString(typeNameResId);
    }

    /**
     * Stores the text before touching the view, so statusText is still saved and restored when the
     * view is not inflated.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio531251_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same ID as the resource playlist built in onCreate.
        builder.id = "Audio531251/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The skeleton is stored statically in the manager before the service starts, together
        // with the current shuffle and repeat modes.
        Audio531251_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource IDs are sent, not the arrays themselves.
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531251_track_files);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531251_track_titles);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531251_track_descriptions);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531251_track_types);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531251_playlist.json");
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu does not exist yet, the spinner is deferred until onCreateOptionsMenu.
        this.startRefreshAnimation();
    }

    /**
     * Called whenever a playlist arrives. It draws the list, restores the scroll position, starts
     * the cache sync and handles pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if(this.playlistView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener. Later calls only swap the playlist.
        if(this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        this.startCacheSync();
        // If the service is not bound yet, the auto-play flags stay set and onServiceConnected
        // handles them.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. Playback
                // of this playlist, or of another one that is running, is not interrupted.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                // Cleared even when nothing was started, so a later playlist arrival does not
                // start it again.
                this.autoPlayTrack = -1;
            } else {
                // With no requested track and no start-of-list auto-play there is nothing to do,
                // and the method ends here.
                if(!this.autoPlayOnStart) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayOnStart = false;
        }
    }

    /**
     * The sync needs both the bound cache service and the playlist, so whichever arrives last
     * starts it. A finished sync may run again for a new playlist.
     */
    private void startCacheSync() {
        if(this.cacheBound && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it is set
            // before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name file. The list position uses
     * getPreferences, which is scoped to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored preference when preferences are available. Only when getPrefs returns
     * null does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        // loadRepeatMode returns null only when preferences are unavailable, because a missing key
        // defaults to OFF.
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as resolveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored name is converted with valueOf, which throws IllegalArgumentException for a
     * string that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // A missing key defaults to OFF, so the result is null only when preferences are
        // unavailable.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row, falling back to 0 when none is fully visible, along
     * with the playlist's state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        // Stored under playerState and currentTrack in the activity-scoped
                        // preferences.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00". It is used when the service reports Stopped.
     */
    private void resetProgress() {
        if(this.progressBar == null) {
            this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is currently
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant is needed, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the blink task once, after intervalMillis. The running flag prevents a second post
     * while blinking is active.
     */
    private void startBlink() {
        if(this.blinker != null) {
            BlinkScheduler scheduler = this.blinker;
            if(!scheduler.running) {
                scheduler.handler.postDelayed(scheduler.task, scheduler.intervalMillis);
                scheduler.running = true;
            }
        }
    }

    /**
     * "mounted" is the state Environment reports for storage that is present and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu yet, the request is
     * remembered in progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        this.progressWhenReady = startLater;
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. Without a bound
     * service holding this playlist, everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop clears the cached view.
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.progressBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was not cached, no text is known,
                    // or it shows no_track. A title set elsewhere, such as an error message,
                    // survives.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if(position != -1) {
                        this.progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The per-second updater is started only while playing. Paused or preparing
                    // tracks keep a static bar.
                    if(this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only
                // while the service plays this playlist, but the time text follows the drag in any
                // case.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio531251.this.audioService != null) {
                            if(Audio531251.this.isPlayingThisPlaylist()) {
                                Audio531251.this.audioService.seekTo(progress);
                            }

                            Audio531251.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Disabling the bar keeps the user from dragging a position that belongs to no track.
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves to the same JSON file that loadPlaylist and expandPlaylist use. The playlist to save
     * is handed over through the manager's static holder before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.SAVE", null, this, Audio531251_PlaylistManager.class);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531251_playlist.json");
        Audio531251_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both indicators follow the resolved modes: preferences first, then the playlist, then the
     * service.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.resolveShuffleMode());
        this.updateRepeatIndicator(this.resolveRepeatMode());
    }

    /**
     * Visibility is restored, so the time is not left hidden mid-blink. Nothing happens before the
     * time view has been looked up.
     */
    private void stopBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
    }

    /**
     * Each entry's group ID names the action and its item ID carries the track position, which
     * onContextItemSelected reads back. Groups 1, 2 and 3 match requestStorageAndSet's request
     * codes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info lookup. It is offered only when the track exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setAsRingtone.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio531251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent counts as reachable only while the "material" theme is in use.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a ringtone request after the system write-settings screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent by requestWriteSettingsPermission. The result code is not
        // used. The permission is checked directly instead.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // The storage step runs only if a request is still pending. A grant without one
                // does nothing.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Prev and next control the service only when it plays this
     * playlist. Otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 when
        // there is no playlist.
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.skipCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // A null playlist gives index 0 even though a null playlist was just handed to the
                // service.
                intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // The service moves to the previous track of this playlist when it is playing it.
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }

            // Without playback of this playlist, only the highlighted position moves, and the list
            // is redrawn to show it.
            if(this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }

            if(this.playlist != null) {
                this.playlist.moveToNext(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is
            // now on.
            if(this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            switch(this.resolveRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu choices. The group ID selects the action, and the item ID is the
     * track position set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item ID of -1 carries no track position, so the base class handles it.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, whose onPrepareDialog
        // starts the lookup.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch(groupId) {
            // Groups 1 to 3 first make sure the app may write settings, then go through the
            // storage permission step with the same request code.
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageAndSet(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageAndSet(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.requestStorageAndSet(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: {
                if(this.shareAllowed) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            String text = this.buildShareText(selected);
                            // Falls back to listening_to with this activity's title when the built
                            // text is empty.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Downloads the track and plays it once it is cached.
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, because PendingIntents with equal intents and request codes are
                        // merged and extras are not compared.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio531251_PlaylistManager.getKeyPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio531251_PlaylistManager.createLoadIntent(this, "Audio531251_playlist.json");
                        // The playlist load request travels inside the play intent as its own
                        // PendingIntent, with another fresh request code.
                        playIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // This play intent is handed to the download as its autoplay target.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // With the cache service bound it is called directly. Otherwise a
                            // DOWNLOAD intent carries the same URL, autoplay flag and
                            // PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download without autoplay, by direct call or by a DOWNLOAD intent. Live streams and
            // non-downloadable items are skipped.
            case 12: {
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }

                        this.audioCacheService.download(selected.url);
                    }
                }
                break;
            }
            // Cancelling requires the bound cache service, because the current status is read from
            // its cache.
            case 13: {
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        AudioCacheService service = this.audioCacheService;
                        String url = selected.url;
                        if(service.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(url);
                            // Only queued or running downloads are cancelled. Other statuses are
                            // left alone.
                            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                                // The cancel intent carries the time of the request and the cache
                                // key in use, besides the URL.
                                cancelIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", service.currentKey);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                break;
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service holds.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.skipCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.skipCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18: {
                // Rewinds the track and its saved position.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track, both the player position and the cache service's
                    // saved progress go back to 0.
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.skipCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }

                    // The list is redrawn only when something was reset, so the rows reflect the
                    // new progress.
                    if(changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, by direct call or by a DELETE intent when the cache service
            // is unbound.
            case 19: {
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", selected.url);
                            this.startService(deleteIntent);
                            break;
                        }

                        this.audioCacheService.delete(selected.url);
                    }
                }
                break;
            }
            // Unknown groups go to the base class. Every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the listeners, sets up the list, restores
     * saved state, and starts the playlist load or builds the playlist from resources. Service
     * binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio531251_activity_title);
        // The controls layout is inflated into the stub. A null result hides the stub.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ID given in the inflated layout, instead of replacing it with an
            // inflated ID.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of the whole list when only item contents
        // change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Finds this activity's position in the app's activity list.
        if(this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            for(int i = 0; i < classNames.length; i++) {
                // Example: package "p" and an array entry "Audio531251" match the class name
                // "p.Audio531251".
                if(name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            this.activityIndex = index;
        }

        boolean trackInfoPending;
        // A non-null bundle means the activity is being recreated, so track info, title and menu
        // flags come back from onSaveInstanceState.
        if(bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved item means a lookup was still running. onPrepareDialog for dialog 3 starts
            // it again when the dialog is shown.
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service reconnects.
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A launch from a notification sets "fromNotification", which suppresses auto-play.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a rotation gives a bundle, and a notification launch sets the flag, so either
        // way nothing starts playing automatically.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is already loading or expanding, its pending broadcast will deliver the
        // playlist, so no second request is sent.
        if(!Audio531251_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // Passes 0 while track info is showing or pending, and one day otherwise.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, using
                // the resolved modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio531251/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = this.getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio531251_track_files),
                        resources.getStringArray(R.array.Audio531251_track_titles),
                        resources.getStringArray(R.array.Audio531251_track_descriptions),
                        resources.getStringArray(R.array.Audio531251_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = this.resolveShuffleMode();
                builder.repeatMode = this.resolveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch both flags take the expandable state. On recreation they were
            // restored from the bundle.
            if(bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
            }

            // An expansion in progress gets its spinner back.
            if(Audio531251_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies a swatch color.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. Both are filled or started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio531251.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio531251.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so a later showDialog(3)
                // builds a fresh one. With no task running, cancelling does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if(Audio531251.this.trackInfoTask != null) {
                            Audio531251.this.trackInfoTask.cancel(true);
                            Audio531251.this.trackInfoTask = null;
                            Audio531251.this.trackInfoItem = null;
                            Audio531251.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows or removes the share action, and keeps the refresh item
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its own icon.
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The kept refresh item lets startRefreshAnimation show progress, including a start
        // deferred before the menu existed.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup. Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        // Dropping the reference keeps callbacks that arrive later from reaching the service
        // through this activity.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Otherwise the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Scrolls to the current track only when the service plays this playlist and has a
            // track.
            case R.id.goto_current_track:
                if(this.isPlayingThisPlaylist() && this.audioService.hasTrack()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list can return to it
            // in refreshPlaylistAdapter.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            // Repeat options need a playlist. Without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds the share text from the service's now-playing text plus the shareable URL.
            // Example: "Rain" and a URL give listening_to("Rain"), a space and the URL.
            case R.id.share: {
                String text = "";
                // The service text is used only when the service has a track and the text is not
                // the no_track string.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.hasShareableUrl()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                // An empty text becomes listening_to with this activity's title.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle options apply the mode but report unhandled, so the base class also sees
            // the selection.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service's stop action, which needs the bound
            // service for its class and action.
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored info fields. Dialog 3 starts the lookup suited to the
     * item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty. Otherwise its heading, divider
        // and text are hidden.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // description's height is known.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio531251.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // With no pending item there is nothing to look up, and the dialog is dismissed
            // through the handler.
            AudioItem item = this.trackInfoItem;
            if(item != null) {
                // Live streams use the stream statistics lookup. Files and assets read their own
                // tags.
                if(item.type.isLiveStream()) {
                    // Streams whose last lookup returned an unusable page are not queried again.
                    if(this.differsFromLastBadHtml(item.url)) {
                        this.trackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }

                    // A stream whose URL matches lastBadHtml skips the lookup and shows the empty
                    // info dialog.
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                FileInfoCallback callback = new FileInfoCallback(this, item);
                // Assets are opened from the APK through a file descriptor. Other items pass their
                // URL to FileMetadataTask.
                if(item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String url = item.url;
                        String folder = this.playlist.folder;
                        // Example: folder "tracks" and url "a.mp3" give "tracks/a.mp3". An empty
                        // or null folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and the empty info dialog is
                        // shown instead.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any non-stream, non-asset item goes to FileMetadataTask with its URL.
                FileMetadataTask task = new FileMetadataTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // Posted rather than removed directly, because this method runs while the dialog is
            // being prepared.
            if(this.handler != null) {
                this.handler.post(new DismissDialogRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes each time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                // SEQUENTIAL checks "off". Any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                // "off" is the default, used for OFF and any unlisted mode.
                int checkedId = R.id.repeat_mode_off;
                switch(this.resolveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests sent by requestStorageAndSet. An empty result array,
     * which a cancelled request produces, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // A grant sets the pending track as the matching sound type. A denial does nothing
                // further.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, so a stale track index cannot be
        // reused.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Brings an expandable playlist up to date when the user returns to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed resource playlists need no reload.
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio531251_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a new expansion. SAVED reloads with a one-day maximum
            // age. Other statuses leave the playlist alone.
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set when the activity is kept across a configuration change and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a lookup is pending. Its presence on restore marks track info as
        // pending.
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view, and only while the info dialog shows. Otherwise
        // the last stored value is not saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three local receivers, and refreshes the playback UI.
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while connected or while a bind is already pending. START with player
        // type 0 is the bind intent.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service only when it is not connected. Its connection callback finishes
        // the cache setup.
        if(!this.cacheBound) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and sets it back to
        // null.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Shows the no-track state until the service connection refreshes the UI again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio531251_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check. onPostExecute then
        // skips the redraw.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still pending or disconnected is released too. Both flags are reset, so the
        // next onStart binds again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        // Receivers are removed, so broadcasts no longer reach views the user cannot see.
        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again next time, after onStart.
        this.trackTitleView = null;
        this.progressBar = null;
        // Also clears any deferred spinner request.
        this.stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch to the controls. -1 means no color for either value.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // With no background color, the controls keep their current background.
        if(backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // A text color of -1 makes applyControlColors use the toolbar theme instead.
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main as the layout for the base activity.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService. Its
     * onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one, keeps the resolved modes, is synced to
            // the service and shown, and is saved again.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. True when the service has no playlist
                // or holds the old one, so the new playlist is handed over below.
                boolean currentTrack = Audio531251.this.audioService != null && (Audio531251.this.audioService.getPlaylist() == null || Audio531251.this.audioService.getPlaylist().isSamePlaylist(Audio531251.this.playlist));
                Playlist.RepeatMode repeatMode = Audio531251.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531251.this.resolveShuffleMode();
                Playlist loaded = Audio531251_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio531251.this.playlist = loaded;
                    // The modes resolved before the load override whatever the loaded playlist
                    // carried.
                    Audio531251.this.playlist.repeatMode = repeatMode;
                    Audio531251.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service on the track it is playing, where it
                    // can be found in the new list.
                    Audio531251.this.syncServicePlaylist(Audio531251.this.playlist);
                    Audio531251.this.refreshPlaylistAdapter();
                    Audio531251.this.updateModeIndicators();
                    // Saved right away, so the file reflects the applied modes.
                    Audio531251.this.savePlaylist();
                    // The service gets the new playlist when it had none or held the one just
                    // replaced.
                    if(currentTrack) {
                        Audio531251.this.audioService.setPlaylist(Audio531251.this.playlist);
                        Audio531251.this.audioService.skipCount = 0;
                    }

                    Audio531251.this.refreshPlaybackUi();
                    if(Audio531251.this.audioService != null && Audio531251.this.isPlayingThisPlaylist() && Audio531251.this.audioService.getState() == AudioService.State.Paused) {
                        Audio531251.this.startBlink();
                    }
                }
                return;
            }

            // Nothing saved, so the playlist is rebuilt from resources instead.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio531251.this.expandPlaylist();
                return;
            }

            // Same handover as after a load, without saving, because expandPlaylist already asks
            // the manager to save.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentTrack = Audio531251.this.audioService != null && (Audio531251.this.audioService.getPlaylist() == null || Audio531251.this.audioService.getPlaylist().isSamePlaylist(Audio531251.this.playlist));
                Playlist.RepeatMode repeatMode = Audio531251.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531251.this.resolveShuffleMode();
                Playlist expanded = Audio531251_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio531251.this.playlist = expanded;
                    Audio531251.this.playlist.repeatMode = repeatMode;
                    Audio531251.this.playlist.shuffleMode = shuffleMode;
                    Audio531251.this.syncServicePlaylist(Audio531251.this.playlist);
                    Audio531251.this.refreshPlaylistAdapter();
                    Audio531251.this.updateModeIndicators();
                    if(currentTrack) {
                        Audio531251.this.audioService.setPlaylist(Audio531251.this.playlist);
                        Audio531251.this.audioService.skipCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio531251.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR is examined. A PLAYLIST_SAVED broadcast needs no response.
            if(!"com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status extra is converted with valueOf, which throws for a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio531251.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback events from the service onto the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are dropped unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if(!Audio531251.this.isPlayingThisPlaylist()) {
                return;
            }

            // Each state sets the buttons, blinking and progress. The list is then redrawn so rows
            // reflect the new state.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                switch(AudioService.State.valueOf(stateName)) {
                    // Preparing shows the new title, shows the pause button and starts from zero.
                    case Preparing:
                        if(Audio531251.this.audioService != null) {
                            Audio531251.this.setTrackTitle(Audio531251.this.audioService.getNowPlayingText());
                        }

                        Audio531251.this.updatePlayPauseButtons(true);
                        Audio531251.this.stopBlink();
                        if(Audio531251.this.progressBar != null) {
                            Audio531251.this.progressBar.setProgress(0);
                        }

                        Audio531251.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress. A real title is cleared, while the no_track text
                    // stays.
                    case Stopped:
                        Audio531251.this.resetProgress();
                        Audio531251.this.updatePlayPauseButtons(false);
                        Audio531251.this.stopBlink();
                        if(Audio531251.this.statusText != null && !Audio531251.this.statusText.equals(Audio531251.this.getString(R.string.no_track))) {
                            Audio531251.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the per-second updater.
                    case Playing:
                        Audio531251.this.refreshPlaybackUi();
                        Audio531251.this.updatePlayPauseButtons(true);
                        Audio531251.this.stopBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Audio531251.this.updatePlayPauseButtons(false);
                        Audio531251.this.startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio531251.this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A seek reported by the service moves the bar and the time text, defaulting to
            // position 0.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio531251.this.progressBar != null) {
                    int position = intent.getIntExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    Audio531251.this.progressBar.setProgress(position);
                    Audio531251.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and a real title is shown.
            if("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(Audio531251.this.audioService != null && Audio531251.this.audioService.getState() == AudioService.State.Stopped && Audio531251.this.statusText != null && !Audio531251.this.statusText.equals(Audio531251.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio531251.this.getString(R.string.no_track);
                }

                Audio531251.this.setTrackTitle(text);
                return;
            }

            // Only ERROR carries a message to show. TRACK_CHANGED needs no handling here.
            if(!"com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action) && "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio531251.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the stream lookup results. Every outcome clears the activity's task and item
     * fields.
     */
    private static class StreamInfoCallback implements TrackInfoCallback {
        /**
         * A weak reference, so a running lookup does not keep a finished activity alive. Each
         * callback does nothing once it is cleared.
         */
        WeakReference<Audio531251> activity;
        AudioItem item;

        StreamInfoCallback(Audio531251 owner, AudioItem item) {
            this.activity = new WeakReference<>(owner);
            this.item = item;
        }

        /**
         * A cancelled lookup only clears the pending state. Dismissing the dialog is left to its
         * cancel listener.
         */
        public void onCancelled() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
            }
        }

        /**
         * The returned text is stored in lastBadHtml, and the empty info dialog is shown instead.
         */
        public void onError(String html) {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.lastBadHtml = html;
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                if(owner.handler != null) {
                    owner.handler.post(new TrackInfoErrorRunnable(owner, this.item));
                }
            }
        }

        /**
         * The stream's server could not be reached: the progress dialog is removed, a toast says
         * so, and no info dialog opens.
         */
        public void onNoInfo() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                if(owner.handler != null) {
                    owner.handler.post(new TrackInfoUnavailableRunnable(owner));
                }
            }
        }

        /**
         * A successful lookup clears lastBadHtml and shows the statistics through showTrackInfo.
         */
        public void onInfo(TrackInfo info) {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.lastBadHtml = null;
                owner.showTrackInfo(this.item, info);
            }
        }
    }

    /**
     * Receives file and asset lookup results. Besides the shared callbacks, onInfoLoaded fills the
     * tag sections directly.
     */
    private static class FileInfoCallback implements InfoCallback {
        WeakReference<Audio531251> activity;
        AudioItem item;

        FileInfoCallback(Audio531251 owner, AudioItem item) {
            this.activity = new WeakReference<>(owner);
            this.item = item;
        }

        /**
         * Same clearing as the stream callback. The dialog is left to its cancel listener.
         */
        public void onCancelled() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
            }
        }

        /**
         * Stores the text and falls back to the empty info dialog.
         */
        public void onError(String html) {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.lastBadHtml = html;
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                if(owner.handler != null) {
                    owner.handler.post(new TrackInfoErrorRunnable(owner, this.item));
                }
            }
        }

        /**
         * Unlike the stream callback, no tags just removes the progress dialog, without a toast.
         */
        public void onNoInfo() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                if(owner.handler != null) {
                    owner.handler.post(new DismissDialogRunnable(owner));
                }
            }
        }

        /**
         * Clears lastBadHtml and shows the info through showTrackInfo.
         */
        public void onInfo(TrackInfo info) {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.lastBadHtml = null;
                owner.showTrackInfo(this.item, info);
            }
        }

        /**
         * The file and asset lookups answer here, on the main thread, with the tags they read.
         */
        @Override
        public final void onInfoLoaded(MediaInfo mediainfo) {
            Audio531251 owner = this.activity.get();
            if(owner == null) {
                return;
            }
            // Progress dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = this.item.title;
            // Missing tags leave artist, album and year empty, so those sections are hidden.
            if(mediainfo != null) {
                owner.trackInfoArtist = mediainfo.artist;
                owner.trackInfoAlbum = mediainfo.album;
                owner.trackInfoYear = mediainfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // The item is cleared, so a recreation does not restart the lookup.
            owner.trackInfoItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and shows a long unable_to_get_track_info toast.
     */
    private static class TrackInfoUnavailableRunnable implements Runnable {
        WeakReference<Audio531251> activity;

        TrackInfoUnavailableRunnable(Audio531251 owner) {
            this.activity = new WeakReference<>(owner);
        }

        @Override
        public final void run() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                // Dialog 3 is removed before the long toast appears.
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the empty info dialog after a failed lookup, so the user still sees the title and
     * description.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        WeakReference<Audio531251> activity;
        AudioItem item;

        TrackInfoErrorRunnable(Audio531251 owner, AudioItem item) {
            this.activity = new WeakReference<>(owner);
            this.item = item;
        }

        @Override
        public void run() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                // Removes dialog 3 here as well as in showTrackInfo's posted work.
                owner.removeDialog(3);
                owner.showTrackInfo(this.item, TrackInfo.empty());
            }
        }
    }

    /**
     * Only removes the progress dialog. Used when there is nothing to look up or no tags were
     * found.
     */
    private static class DismissDialogRunnable implements Runnable {
        WeakReference<Audio531251> activity;

        DismissDialogRunnable(Audio531251 owner) {
            this.activity = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            Audio531251 owner = this.activity.get();
            if(owner != null) {
                owner.removeDialog(3);
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Strong reference set by startCacheSync before execute.
         */
        Audio531251 activity;

        /**
         * Returns a Boolean that is true when any cache entry changed, which tells onPostExecute
         * to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if(playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // Read-only mounts also count as readable, because files are only checked for
                // existence.
                if(!"mounted".equals(storageState) && !"mounted_ro".equals(storageState)) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }

                // Read once per run. Queued downloads start only on Wi-Fi.
                boolean wifiConnected = ConnectionChecker.isWifiConnected();
                if(this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // With the service on another playlist, an empty item is used, so no track
                    // counts as current.
                    if(playingThis) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if(track != null) {
                            String url = track.url;
                            boolean isCurrent;
                            // URLs are normalized and compared ignoring case. A missing URL on
                            // either side means not current.
                            if(currentItem != null && track.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }

                            // Untracked URLs skip the cache checks, but may still get a playback
                            // status below.
                            if(this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cached = this.activity.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unreadable, is unpinned.
                                if(cached.downloaded) {
                                    if(!(storageReadable && this.activity.isCachedFileAvailable(cached.fileName))) {
                                        this.activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if(cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(storageReadable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cached.status;
                                // On Wi-Fi, queued entries start downloading, except live streams
                                // and non-downloadable items.
                                if(wifiConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.url);
                                    }
                                } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it unchanged.
                            if(playingThis && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no playback
                    // status is touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if(track != null) {
                            String url = track.url;
                            if(this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cached = this.activity.audioCacheService.getItem(url);
                                // A downloaded entry with its file present needs no change.
                                if(cached.downloaded) {
                                    if(storageReadable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    // Entries that are neither downloaded nor in DOWNLOADED status
                                    // are skipped.
                                    if(cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReadable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after the scan.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if(!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
