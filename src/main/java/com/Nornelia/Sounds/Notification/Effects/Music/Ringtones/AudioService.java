package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the screen's playlist with one MediaPlayer. Every change is announced by a local
 * broadcast; the screen also reads the state directly through the binder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones";
    static final String ACTION_PLAY = P + ".audio.action.PLAY";
    static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    static final String ACTION_STOP = P + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = P + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + ".broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 531251;
    private static final long SKIP_DELAY_MILLIS = 2000L;
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The live instance, read only on the main thread, so the playlist manager's worker can reach
     * it through onPlaylistLoaded and onPlaylistExpanded.
     */
    private static AudioService instance;

    /**
     * Failed tracks in a row; the screen resets it when the user picks a track.
     */
    public int skipCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable skipTask = new Runnable() {
        @Override
        public void run() {
            // MANUAL moves on even under ONE_TRACK repeat, so a broken track is not tried again.
            if(AudioService.this.playlist != null && AudioService.this.playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                AudioService.this.startTrack(AudioService.this.playlist.getCurrentIndex());
            } else {
                AudioService.this.stop();
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.skipTask);
        this.releasePlayer();
        this.audioManager.abandonAudioFocus(this);
        if(instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if(ACTION_PLAY.equals(action)) {
            this.onPlayAction(intent);
        } else if(ACTION_PAUSE.equals(action)) {
            this.autoResume = false;
            this.pause();
        } else if(ACTION_STOP.equals(action)) {
            this.stop();
        } else if(ACTION_PREVIOUS.equals(action)) {
            if(this.playlist != null && this.playlist.moveToPrevious()) {
                this.startTrack(this.playlist.getCurrentIndex());
            }
        } else if(ACTION_NEXT.equals(action)) {
            if(this.playlist != null && this.playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                this.startTrack(this.playlist.getCurrentIndex());
            }
        }
        // START needs nothing: being started keeps the service alive between bindings.
        return START_NOT_STICKY;
    }

    /**
     * A play intent from a finished download names its playlist, which the service may no longer
     * hold. It then asks the playlist manager to load that playlist and plays once it arrives.
     */
    private void onPlayAction(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if(playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if(loadIntent != null) {
                try {
                    loadIntent.send();
                } catch(PendingIntent.CanceledException e) {
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        this.play(index);
    }

    private void play(int index) {
        if(this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        if(!this.playlist.isValidIndex(index)) {
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        // The current track is the one the player holds; the screen has usually set the
        // playlist's index to the requested track already.
        boolean currentTrack = this.currentItem != null && AudioItem.isSame(this.playlist.getItem(index), this.currentItem);
        if(this.state == State.Stopped || !currentTrack) {
            this.startTrack(index);
        } else if(this.state == State.Paused) {
            this.resume();
        }
    }

    private void startTrack(int index) {
        this.handler.removeCallbacks(this.skipTask);
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.streaming = false;
        this.player = new MediaPlayer();
        this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.setState(State.Preparing);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText()));
        try {
            this.setSource(this.currentItem);
            this.player.prepareAsync();
        } catch(Exception e) {
            // A device throws IOException for a missing source, Robolectric's player an
            // IllegalArgumentException.
            this.onTrackFailed();
        }
    }

    private void setSource(AudioItem item) throws Exception {
        switch(item.type) {
            case ASSET: {
                String folder = this.playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                try(AssetFileDescriptor fd = this.getAssets().openFd(path)) {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                break;
            }
            case FILE:
                this.player.setDataSource(item.url);
                break;
            default: {
                // A downloaded copy is played instead of the network address when it is complete.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                String cachedPath = cache != null && cache.isReady(item.url) ? cache.getFilePath(item.url) : null;
                if(cachedPath != null && new File(cachedPath).exists()) {
                    this.player.setDataSource(cachedPath);
                } else {
                    this.player.setDataSource(item.url);
                    this.streaming = true;
                }
                break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // A pause while preparing leaves the track prepared and paused at its start.
        if(this.state == State.Preparing) {
            this.startPlayer();
        }
    }

    private void startPlayer() {
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        this.skipCount = 0;
        this.setState(State.Playing);
        this.startForeground(NOTIFICATION_ID, this.buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK repeat moveToNext keeps the index, so the same track starts again.
        if(this.playlist != null && this.playlist.moveToNext(Playlist.Trigger.COMPLETION)) {
            this.startTrack(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.onTrackFailed();
        // Handled: the player must not go on to call onCompletion.
        return true;
    }

    /**
     * Reports the track and moves on after a pause, until every track of the list has failed in a
     * row.
     */
    private void onTrackFailed() {
        AudioItem item = this.currentItem;
        String title = item == null ? "" : item.title != null ? item.title : item.url;
        this.releasePlayer();
        this.skipCount++;
        if(this.playlist != null && this.skipCount < this.playlist.size()) {
            // Preparing covers the wait for the next track, since there is no player to pause.
            if(this.state != State.Preparing) {
                this.setState(State.Preparing);
            }
            this.handler.postDelayed(this.skipTask, SKIP_DELAY_MILLIS);
        } else {
            this.stop();
        }
        // Sent after the state, so the screen's title ends on the message.
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.error_playing_track, title)));
    }

    /**
     * A pause while preparing takes effect in onPrepared; during the wait after a failed track
     * there is no player and nothing to pause.
     */
    private void pause() {
        if(this.state == State.Playing) {
            this.player.pause();
        } else if(this.state != State.Preparing || this.player == null) {
            return;
        }
        this.setState(State.Paused);
        // The notification stays, but the system may end a paused service.
        this.stopForeground(false);
    }

    private void resume() {
        if(this.prepared) {
            this.startPlayer();
        } else {
            // Still preparing: onPrepared starts it.
            this.setState(State.Preparing);
        }
    }

    private void stop() {
        this.handler.removeCallbacks(this.skipTask);
        this.releasePlayer();
        this.currentItem = null;
        this.streaming = false;
        this.autoResume = false;
        this.audioManager.abandonAudioFocus(this);
        this.setState(State.Stopped);
        this.stopForeground(true);
    }

    private void releasePlayer() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if(this.autoResume && this.state == State.Paused) {
                    this.autoResume = false;
                    this.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(this.state == State.Playing) {
                    this.pause();
                    this.autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                this.autoResume = false;
                this.pause();
                break;
            default:
                break;
        }
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.playlist != null ? this.playlist.label : null)
                .setContentText(this.getNowPlayingText())
                .setOngoing(true);
        // An expanded or loaded playlist names no owner; the app's own screen opens then.
        Intent intent = this.playlist != null && this.playlist.owner != null ? new Intent().setClassName(this, this.playlist.owner)
                : this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if(intent != null) {
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setState(State newState) {
        this.state = newState;
        if(this.playlist != null) {
            this.playlist.state = newState;
        }
        this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called on the playlist manager's worker; the instance is read and used on the main thread.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if(service != null) {
                    service.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist without tracks is not the awaited one: it has nothing to play.
     */
    private void takePendingPlaylist(Playlist loaded) {
        if(this.pendingPlaylistId != null && loaded != null && this.pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            this.pendingPlaylistId = null;
            this.setPlaylist(loaded);
            this.play(this.pendingIndex);
        }
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while the track plays from its network address rather than from a file.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Only stores the playlist: the track that plays goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if(this.prepared) {
            this.player.seekTo(position);
            this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        AudioItem item = this.currentItem;
        if(item == null) {
            return "";
        }
        return item.title != null ? item.title : item.url != null ? item.url : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a regained audio focus may resume a pause that a transient loss caused.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
