/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through LocalBroadcastManager. The progress status lives in a volatile
 * field and is also written to private SharedPreferences under STATUS, so the static is... helpers
 * can read it from any context. A static current playlist holds the outcome: a successful load or
 * expand replaces it, and expand and save read it. A CANCEL intent is handled in onStartCommand on
 * the main thread. It flags the service and cancels the active loader or expander, which the
 * worker checks after loading or expanding.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531251_PlaylistManager extends IntentService
{

    /**
     * This field is static, so it outlives service instances and is shared with setCurrentPlaylist
     * and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is the in-memory copy of the status. setStatus keeps it and the STATUS preference in
     * step.
     */
    private volatile PlaylistStatus status;

    public Audio531251_PlaylistManager()
    {
        super("Audio531251_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile. Without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.LOAD", null, context, Audio531251_PlaylistManager.class);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, was stale or threw. STALE, NOT_FOUND and
     * ERROR_LOADING are recorded, while a cancelled or failed load leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus failure;
        try
        {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
            {
                // The age is measured from the moment loading began. Example: start 10,000 and
                // savedAt 4,000 give an age of 6,000, which is STALE with a maxAge of 5,000. A
                // negative age means savedAt lies after the start.
                long age = startTime - loader.savedAt;
                // A positive max age rejects playlists saved too long ago or in the future
                if (maxAge > 0L && (age < 0L || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist as current and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failure);
        return playlist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader. onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This sends the current status field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getKeyPrefix()
    {
        return "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns. It
     * runs on the worker thread, apart from calls made from nothing else.
     */
    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Both broadcast helpers depend on this manager, so no intent may be handled before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled when the service is destroyed, but a save is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, as happens when the service is restarted without one.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the max age defaults to one day.
            long maxAge = intent.getLongExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylistFile(filename, maxAge);
            // The cancelled flag stays true for the rest of this instance's life, so any load
            // queued after a CANCEL also ends as CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The current playlist is stored before the broadcast, so receivers can fetch it
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed.
                broadcast.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        if ("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // Callers must supply all four array resource ids, because the 0 default is not a
            // valid resource id for getStringArray.
            int filesResId = intent.getIntExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME");
            // A save is requested only by the boolean extra. A null filename still passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if (playlist != null)
            {
                Resources resources = getResources();
                if (resources == null)
                {
                    expanded = null;
                } else
                {
                    // The expander starts from the current playlist's id and source and copies its
                    // flags, hierarchy, root and access flags before expanding the four parallel
                    // arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                    String files[] = resources.getStringArray(filesResId);
                    String titles[] = resources.getStringArray(titlesResId);
                    String descriptions[] = resources.getStringArray(descriptionsResId);
                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander playlistExpander = expander;
                    playlistExpander.flags = playlist.flags;
                    playlistExpander.hierarchyType = playlist.hierarchyType;
                    playlistExpander.root = playlist.root;
                    playlistExpander.userAccessFlags = playlist.userAccessFlags;
                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
            } else
            {
                expanded = null;
            }
            // The expander may have been cancelled from the main thread while it ran. In that case
            // the result is discarded even if it is not null.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the status is set, AudioService is notified, the expanded playlist
            // becomes current, and only then is the broadcast sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            Intent broadcast = new Intent();
            broadcast.setAction("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            broadcast.putExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding)
            {
                savePlaylist(expanded, filename);
                return;
            }
            return;
        }
        // Any other action, including a queued CANCEL, is ignored here.
        if (!"com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.SAVE".equals(action))
        {
            return;
        } else
        {
            // SAVING is set before savePlaylist so that isSavingOrExpanding reports it at once.
            // savePlaylist sets SAVING again only when its inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so it can interrupt work
        // already running. The CANCEL intent is still passed to super and later reaches
        // onHandleIntent, which ignores it.
        if (intent != null && "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones.Audio531251.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
