/*
 * Keeps one active audio cache map, selected by currentKey, and carries out saves, loads,
 * downloads and deletes on it by starting helper services (AudioCacheSaver, AudioCacheLoader,
 * FileDownloader, AudioCacheUpdater, FileDeleter) and listening for their results through four
 * local broadcast receivers registered in onCreate. Each result updates the map and the service's
 * bookkeeping, then is passed on as one of the service's own AudioCache broadcasts. savingFile and
 * loadingFile stop the same file from being saved or loaded twice at once, and pendingFile is
 * loaded once a save ends. pendingDownloads and activeDownloads count running downloads, and when
 * the count reaches zero the cache is saved if it changed and the foreground notification is
 * removed. A static registry maps file names to cache maps across service instances, and
 * broadcaster must be set in onCreate before any broadcast helper runs.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests come in two ways: as intents to onStartCommand, and as direct calls to the
 * AudioCacheControl methods through the binder returned by onBind. Both routes act on the same
 * cache field.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	public AudioCacheService() {}
	/**
	 * Reacts to the outcome of a save started by startSaving. A result is used only if its file
	 * name equals savingFile, so results for any other name are ignored. After success,
	 * cancellation or error, savingFile is cleared and a non-empty pendingFile is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if((PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					// Only a successful save moves lastSaveTime forward, which makes
					// hasPendingChanges false until the next status change. After a cancellation
					// or an error, lastSaveTime stays where it was, so the changes still count as
					// unsaved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// Clearing savingFile before loading lets startSaving accept this name again
					// later.
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCacheFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCacheFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCacheFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save is running, or "" when no save is running. startSaving refuses
	 * to start a second save under this same name.
	 */
	private String savingFile;

	/**
	 * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. In the normal
	 * mode, a loaded file becomes the current cache. In merge mode, the loaded map takes in the
	 * current entries, takes over currentKey, and then its own file is deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if((PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					// A missing extra reads as false, so a plain LOADED broadcast means
					// keepNewCache is true.
					boolean keepNewCache = !intent.getBooleanExtra(PACKAGE_NAME + ".extra.MERGE_AND_DELETE", false);
					if(keepNewCache)// keeping new cache
					{
						// A load result is applied if it is for currentKey or for the file last
						// asked to load; a result for any other key is dropped.
						if(filename.equals(currentKey) || filename.equals(loadingFile))
						{
							// With deleteOldOne set to true, switchCache merges the map that was
							// current into the loaded one when they are different objects, so
							// entries are kept across the switch.
							switchCache(filename, true);
							if(filename.equals(pendingFile))
							{
								pendingFile = "";
							}
							lastActivityTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							// loadingFile is cleared only after the load is applied. Until then,
							// loadCacheFile refuses a second request for the same name.
							loadingFile = "";
						}
					}
					else// merging into current cache and deleting
					{
						boolean merged = false;
						// A loaded file equal to currentKey is skipped here, because merging a map
						// into itself under the same key has nothing to add.
						if(filename != null && filename.length() > 0 && !filename.equals(currentKey))
						{
							// get source cache
							AudioCacheMap srcCache = AudioCacheService.getCache(filename);
							if(srcCache != null)
							{
								// set callbacks
								srcCache.deleteListener = deleteCallback;
								srcCache.statusListener = internalListener;
								// merge the current cache into it
								if(srcCache != cache && cache != null)
								{
									// The merge goes into the loaded map, not into the current
									// one. The loaded map is then registered under currentKey, so
									// currentKey itself does not change while its contents grow.
									srcCache.merge(cache);
								}
								cache = srcCache;
								registerCache(currentKey, cache);
								// delete the loaded cache file
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists())
								{
									new FileDeleter(
										new FileDeleter.DeleteCallback()
										{
											@Override
											public void onComplete(boolean success)
											{

											}
										}
									).execute(path);
								}
								// The file is flagged as not found, so wasNotFound returns true
								// for it from now on, and its registry entry is dropped because
								// its contents now live under currentKey.
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && cacheRegistry != null)
								{
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
						// If no map was registered under the loaded name, nothing changes and no
						// LOADED broadcast is sent.
						if(merged)
						{
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A cancellation is passed on only for the file that is currently loading. Results
				// for other files are ignored.
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean keepNewCache = !intent.getBooleanExtra(PACKAGE_NAME + ".extra.MERGE_AND_DELETE", false);
				// In normal mode, a missing file becomes a generic error broadcast. In merge mode,
				// the name is flagged as not found whether or not it equals loadingFile.
				if(keepNewCache)
				{
					if(filename != null && filename.equals(loadingFile))
					{
						// file to load is not found
						broadcastError();
						loadingFile = "";
					}
				}
				else// merging into current cache: mark as not found
				{
					markNotFound(AudioCacheService.this, filename);
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR").equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean keepNewCache = !intent.getBooleanExtra(PACKAGE_NAME + ".extra.MERGE_AND_DELETE", false);
				// Loader errors in merge mode are dropped without any broadcast.
				if(keepNewCache && filename != null && filename.equals(loadingFile))
				{
					// loading did not work
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose load is running, or "" when no load is running.
	 */
	private String loadingFile;

	/**
	 * Handles results from AudioCacheUpdater. Each of the three actions adjusts the download count
	 * only when the key is in pendingDownloads, so keys that this service never tracked leave
	 * activeDownloads unchanged.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if((PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED").equals(action))
			{
				String key = intent.getStringExtra(PACKAGE_NAME + ".extra.KEY");
				if(key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra(PACKAGE_NAME + ".extra.PATH");
					boolean doAutoplay = intent.getBooleanExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
					if(doAutoplay)
					{
						// The autoplay PendingIntent is fired before the DOWNLOADED broadcast. If
						// it has been cancelled, send throws CanceledException, and that is
						// ignored.
						PendingIntent autoplayIntent = intent.getParcelableExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{

							}
						}
					}
					if(isDownloading(key))
					{
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						// manage running downloads & notification
						--activeDownloads;
						// When the last tracked download ends, the count is clamped at zero so
						// that extra end events cannot drive it negative. Then unsaved changes are
						// written, and stopForeground(true) removes the download notification.
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						// An untracked key is still reported as downloaded, but the download count
						// is left alone.
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action))
			{
				String key = intent.getStringExtra(PACKAGE_NAME + ".extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isDownloading(key))
					{
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// manage running downloads & notification
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if((PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR").equals(action))
			{
				String key = intent.getStringExtra(PACKAGE_NAME + ".extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isDownloading(key))
					{
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// manage running downloads & notification
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * isCurrentCache is true when the download was started for the active cache, because
	 * startDownload tags each request with currentKey in AUDIO_CACHE_FILENAME. Events tagged with
	 * another cache are handled only if the current map tracks the same URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String sentFilename = intent.getStringExtra(PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (sentFilename != null && sentFilename.equals(currentKey));

			if((PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING").equals(action))
			{
				String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
				if(uriPath != null && uriPath.length() > 0 && (isCurrentCache || cache.isTracked(uriPath)))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(uriPath, CacheItem.CacheStatus.DOWNLOADING);
					trackDownload(uriPath);
					broadcastDownloading(uriPath, filePath);
				}
			}
			if((PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED").equals(action))
			{
				String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
				if(uriPath != null && uriPath.length() > 0)
				{
					if(isCurrentCache || cache.isTracked(uriPath))
					{
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is marked as cached before its status becomes DOWNLOADED. The
						// status change reaches internalListener, which counts it as activity for
						// the next save.
						cache.setCached(uriPath, true);
						cache.setStatus(uriPath, CacheItem.CacheStatus.DOWNLOADED);
						boolean doAutoplay = intent.getBooleanExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
						if(doAutoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{

								}
							}
						}
						// This flag is read before the URI is removed from pendingDownloads. After
						// the removal, isDownloading would return false, and the count would not
						// be taken down.
						boolean isTracked = (isCurrentCache || isDownloading(uriPath));
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uriPath);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uriPath, filePath);
						if(isTracked)
						{
							// manage running downloads & notification
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// A download finished for another cache file is handed to AudioCacheUpdater,
					// so the change is recorded in that file and not in the active map.
					if(!isCurrentCache)
					{
						String downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
						if(sentFilename != null && !sentFilename.isEmpty()
						&& uriPath != null && !uriPath.isEmpty()
						&& downloadedPath != null && !downloadedPath.isEmpty())
						{
							// request updater service to memorize it
							Intent i = new Intent(
								PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if(intent != null)
							{
								// The original extras are copied first, then the three extras
								// below overwrite the same keys, so those three always carry these
								// values.
								i.putExtras(intent.getExtras());
							}
							i.putExtra(PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME", sentFilename);
							i.putExtra(PACKAGE_NAME + ".extra.KEY", uriPath);
							i.putExtra(PACKAGE_NAME + ".extra.PATH", downloadedPath);
							ContextCompat.startForegroundService(
								AudioCacheService.this,
								i);
						}
					}
				}
			}
			else if((PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS").equals(action))
			{
				String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
				if(uriPath != null && uriPath.length() > 0 && (isCurrentCache || cache.isTracked(uriPath)))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);

					// getFileNameOnly keeps only the last path part. For example,
					// "/data/files/song.mp3" is shown as "song.mp3".
					String filename = filePath != null ? getFileNameOnly(filePath) : "";

					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// The same id as startForeground is used, so the progress updates the
					// foreground notification in place instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if((PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED").equals(action))
			{
				String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
				if(uriPath != null && uriPath.length() > 0 && (isCurrentCache || cache.isTracked(uriPath)))
				{
					cache.setStatus(uriPath, CacheItem.CacheStatus.CANCELLED);
					if(isCurrentCache || isDownloading(uriPath))
					{
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uriPath);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// manage running downloads & notification
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if((PACKAGE_NAME + ".FileDownloader.broadcast.ERROR").equals(action))
			{
				String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
				if(uriPath != null && uriPath.length() > 0 && (isCurrentCache || cache.isTracked(uriPath)))
				{
					cache.setStatus(uriPath, CacheItem.CacheStatus.ERROR);
					String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMsg != null && errorMsg.length() > 0)
					{
						// A downloader error with a message is passed on with the message in
						// EXTRA_FILE. broadcastErrorMessage puts it under EXTRA_ERROR_MESSAGE
						// instead.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_FILE, errorMsg);
						broadcaster.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					if(isCurrentCache || isDownloading(uriPath))
					{
						// manage pending downloads
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uriPath);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// manage running downloads & notification
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Static, so the map survives across service instances. It is created lazily by registerCache
	 * and stays null until the first registration, which is why getCache checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Name of the file the active map belongs to, or "" before any switchCache. It is attached to
	 * every download started, and startSaving writes the active map under this name.
	 */
	String currentKey = "";
	private String pendingFile = "";
	/**
	 * hasPendingChanges compares this with lastSaveTime. Both start at zero, so a new service
	 * reports no pending changes.
	 */
	private long lastActivityTime;
	private long lastSaveTime;
	/**
	 * Holds the URIs of running downloads. It is set back to null whenever it becomes empty, so a
	 * null set and an empty set mean the same thing here.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per started download in startForegroundNotification, and lowered once per
	 * download end in the receivers.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Given to every map this service creates or adopts. It turns a map's delete result into a
	 * DELETED broadcast or an error broadcast carrying a message.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String fileUri, String filePath, boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(fileUri, filePath);
			}
			else
			{
				broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Runs at construction time, before onCreate. onCreate then attaches internalListener to this
	 * map.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	public final static String DEFAULT_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/** Callback for events. */
	private AudioCacheControl.StatusListener externalListener;
	/**
	 * Every status change counts as activity, which makes hasPendingChanges true. The change is
	 * then broadcast locally and forwarded to externalListener if one is set.
	 */
	private AudioCacheControl.StatusListener internalListener = new AudioCacheControl.StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status)
		{
			lastActivityTime = System.currentTimeMillis();
			broadcastStatus(status, filename);
			if(externalListener != null)
			{
				externalListener.onStatusChanged(filename, status);
			}
		}
	};
	/**
	 * The count is raised before going into the foreground. Each call must be matched by one
	 * decrement in a receiver, or stopForeground is never reached.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * An empty or null name is ignored. A null cache removes the entry for that name instead of
	 * storing anything.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		if(cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if(cacheRegistry != null)
		{
			if(cache != null)
			{
				cacheRegistry.put(filename, cache);
			}
			else
			{
				cacheRegistry.remove(filename);
			}
		}
	}
	/**
	 * Reads the flag written by markNotFound from the same preferences file. filename must not be
	 * null; an empty name gives false.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		SharedPreferences prefs;
		if(filename.length() > 0
		&& (prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE)) != null)
		{
			return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	/**
	 * The map is registered under the name before AudioCacheSaver starts, and savingFile is set
	 * before the start, so the saver's SAVED broadcast matches it. A repeat request for the name
	 * already being saved is ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0
		&& cache != null
		&& !filename.equals(savingFile))
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	public static AudioCacheMap getCache(String filename)
	{
		if(filename != null && filename.length() > 0 && cacheRegistry != null)
		{
			return cacheRegistry.get(filename);
		}
		return null;
	}
	/**
	 * Writes "notfound_" plus the name as true. apply() stores it asynchronously, while the
	 * in-memory value is visible to wasNotFound at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}
	private void saveCurrentCache()
	{
		// Nothing is saved unless a status change has happened since the last successful save.
		if(hasPendingChanges())
		{
			startSaving(currentKey, cache);
		}
	}
	// #region broadcast helpers
	void broadcastStatus(CacheItem.CacheStatus status, String filename)
	{
		// The status travels as its enum name, for example "DOWNLOADING", so listeners must
		// convert it back with valueOf.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastDownloaded(String fromUri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastAlreadyInCache(String fromUri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A plain error broadcast carries an empty EXTRA_FILE and no message.
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String fileUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileUri);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastDeleted(String fileUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileUri);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}
	// #endregion broadcast helpers
	private boolean hasPendingChanges()
	{
		// With lastActivityTime at 5000 and lastSaveTime at 4000, this is true. After a successful
		// save at 6000 it becomes false, until the next status change.
		return (lastActivityTime > lastSaveTime);
	}
	public final String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getDirectory();
		}
		return "";
	}
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is built once and reused. Text set for one progress update carries over into
		// the next build, which is why startDownload clears the text before going into the
		// foreground.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DEFAULT_NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	static String getFileNameOnly(String filename)
	{
		if(filename == null)
		{
			return "";
		}
		// A '/' is preferred, and a backslash is looked for only when there is no '/'. "a\\b.mp3"
		// gives "b.mp3", "song.mp3" is returned unchanged, and null gives "".
		int lastSeparator = filename.lastIndexOf('/');
		if(lastSeparator < 0)
		{
			lastSeparator = filename.lastIndexOf('\\');
		}
		if(lastSeparator >= 0)
		{
			return filename.substring(lastSeparator + 1);
		}
		return filename;
	}
	private void trackDownload(String uriPath)
	{
		if(pendingDownloads == null)
		{
			// An ArraySet ignores duplicates, so the set cannot count downloads; activeDownloads
			// does the counting.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uriPath);
	}

	final void saveCache(String filename)
	{
		startSaving(filename, cache);
	}
	/**
	 * If no map is registered under filename, a fresh empty map becomes current and the file is
	 * loaded into it; here deleteOldOne is ignored and the old map is dropped without a merge.
	 * When the LOADED broadcast comes back, the receiver calls this again, and if the name is
	 * still registered it now takes that map.
	 */
	final void switchCache(String filename, boolean deleteOldOne)
	{
		AudioCacheMap srcCache = getCache(filename);
		if(srcCache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cache.statusListener = internalListener;
			registerCache(filename, cache);
			loadCacheFile(filename);
		}
		else
		{
			srcCache.deleteListener = deleteCallback;
			srcCache.statusListener = internalListener;
			if(deleteOldOne && cache != null && srcCache != cache)
			{
				srcCache.merge(cache);
			}
			cache = srcCache;
		}
		currentKey = filename;
	}
	final void loadCacheFile(String filename)
	{
		// A second request for the file already loading is ignored. The loader is started with
		// plain startService, not as a foreground service.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(loadIntent);
			// A file that was waiting in pendingFile no longer waits once its load has started.
			if(filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}
	final boolean isDownloading(String uriPath)
	{
		return (pendingDownloads != null && uriPath != null && pendingDownloads.contains(uriPath));
	}
	// #region AudioCacheControl
	public final void setProgress(String filename, int value)
	{
		if(cache != null)
		{
			cache.setProgress(filename, value);
		}
	}
	public final void setProgressWithStatus(String filename, int value, CacheItem.CacheStatus status)
	{
		if(cache != null)
		{
			cache.setProgressWithStatus(filename, value, status);
		}
	}
	public final void setItemStatus(String filename, CacheItem.CacheStatus status)
	{
		if(cache != null)
		{
			cache.setStatus(filename, status);
		}
	}
	/**
	 * Returns true if the URI is already downloading, is already cached with its file on disk, or
	 * has just been queued for download. Returns false when there is no cache, the URI is empty,
	 * or there is no connection. For example, with forceDownload false and a READY item whose file
	 * exists, nothing is downloaded and ALREADY_IN_CACHE is broadcast.
	 */
	public final boolean startDownload(String fileUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean downloadStarted = false;
		// check if not already downloading
		if(isDownloading(fileUri))
		{
			downloadStarted = true;
		}
		else
		{
			// do we have a cache?
			if(cache != null)
			{
				// check if fileUri is useable
				if(fileUri != null && fileUri.length() > 0)
				{
					// check if file already cached
					String destPath;
					// destPath is assigned only when isReady is true, because && stops early.
					// Passing forceDownload as true skips this check entirely.
					if(!forceDownload && cache.isReady(fileUri) && new java.io.File(destPath = cache.getFilePath(fileUri)).exists())
					{
						// file is already in cache
						cache.setStatus(fileUri, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(fileUri, destPath);
						downloadStarted = true;
					}
					else
					{
						// check if connection exists
						if(ConnectionChecker.isConnected())
						{
							// let's store it
							cache.setStatus(fileUri, CacheItem.CacheStatus.QUEUED);

							// create subfolder if needed
							java.io.File f = new java.io.File(cache.getDirectory());
							// The result of mkdirs is not checked. It is also false when the
							// directory already exists.
							f.mkdirs();

							// store filename
							destPath = cache.createFileName(fileUri);
							// The file name is stored first, so getFilePath below returns the new
							// destination.
							cache.setFileName(fileUri, destPath);

							// initialize download service
							Intent downloadIntent = new Intent(this, FileDownloader.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, fileUri);
							downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUri));
							downloadIntent.putExtra(PACKAGE_NAME + ".extra.ACCEPT_HEADER", "audio/*");
							downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", autoplay);
							// currentKey travels with the download so that FileDownloaderReceiver
							// can tell whether the result belongs to the active cache.
							downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME", currentKey);
							downloadIntent.putExtra(PACKAGE_NAME + ".extra.TIMESTAMP", System.currentTimeMillis());
							if(autoplayIntent != null)
							{
								downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT", autoplayIntent);
							}
							downloadIntent.putExtra(PACKAGE_NAME + ".extra.OVERWRITE", false);
							ArrayList<String> unacceptableTypes = new ArrayList<>();
							unacceptableTypes.add("text/html");
							downloadIntent.putStringArrayListExtra(PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
							startService(downloadIntent);
							// indicate we are busy; only a started download is counted, since
							// only its end takes the count down again
							startForegroundNotification(getNotificationBuilder().setContentText("").build());

							// track the running download
							trackDownload(fileUri);
							downloadStarted = true;
						}
					}
				}
			}
		}

		return downloadStarted;
	}
	public final boolean download(String fileUri)
	{
		return startDownload(fileUri, false, false, null);
	}
	public final boolean delete(String uriPath)
	{
		// Returns false when offline, when there is no cache, when the URI is empty, or when the
		// item is not ready. A true result only means the deletion was started; the outcome
		// arrives later as a DELETED broadcast or an error broadcast.
		if(cache == null
		|| uriPath == null || uriPath.length() <= 0
		// check if not offline
		|| !ConnectionChecker.isConnected()
		// check if it didnt already exist
		|| !cache.isReady(uriPath))
		{
			return false;
		}
		// get full filename
		String destPath = cache.getFilePath(uriPath);
		if(destPath != null && destPath.length() > 0)
		{
			// delete file
			java.io.File file = new java.io.File(destPath);
			if(file.exists())
			{
				new FileDeleter(
					new FileDeleter.DeleteCallback()
					{
						@Override
						public void onComplete(boolean success)
						{
							// The entry is reset only once the file is actually gone, so a failed
							// delete leaves the item cached.
							if(success)
							{
								// actualy remove from cache
								cache.setCached(uriPath, false);
								cache.setStatus(uriPath, CacheItem.CacheStatus.READY);
								broadcastDeleted(uriPath, destPath);
							}
							else
							{
								broadcastErrorMessage(uriPath, getString(R.string.unable_to_delete_file, destPath));
							}
						}
					}
				).execute(destPath);
			}
			else
			{
				// With the file already missing, the entry is reset right away and no DELETED
				// broadcast is sent.
				cache.setCached(uriPath, false);
				cache.setStatus(uriPath, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}
	public final CacheItem getItem(String uriPath)
	{
		if(cache != null)
		{
			return cache.getItem(uriPath);
		}
		// Without a cache, an empty item is returned instead of null.
		return CacheItem.empty();
	}
	public final boolean isTracked(String uriPath)
	{
		if(cache != null)
		{
			return cache.isTracked(uriPath);
		}
		return false;
	}
	public final boolean isReady(String uriPath)
	{
		if(cache != null)
		{
			return cache.isReady(uriPath);
		}
		return false;
	}
	public final void setItemPinned(String uriPath, boolean pinned)
	{
		if(cache != null)
		{
			// Pinning maps to setCached on the current map.
			cache.setCached(uriPath, pinned);
		}
	}
	public final String getCachePath(String uriPath)
	{
		if(cache != null)
		{
			return cache.getFilePath(uriPath);
		}
		return "";
	}
	public final String getCacheFileName(String uriPath)
	{
		if(cache != null)
		{
			return cache.getFileName(uriPath);
		}
		return "";
	}
	// #endregion AudioCacheControl
	// #region lifecycle overrides
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients reach the AudioCacheControl methods through this binder, and those methods
		// act on the same map as intent requests.
		return new ServiceBinder<>(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not restart the service after killing it. For
		// saving and loading, a missing or empty file name falls back to currentKey.
		String action = intent.getAction();

		if(action.equals(ACTION_START))
		{
			// nothing to do
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0)
			&& currentKey != null && currentKey.length() > 0)
			{
				filename = currentKey;
			}
			// Without this extra, the save always runs. With it set, the save runs only when
			// hasPendingChanges is true.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if(!onlyIfChanged || hasPendingChanges())
			{
				saveCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0)
			&& currentKey != null && currentKey.length() > 0)
			{
				filename = currentKey;
			}
			loadCacheFile(filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{

		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(PACKAGE_NAME + ".extra.OVERWRITE", false);
			boolean doAutoplay = intent.getBooleanExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT");
			startDownload(uriPath, overwrite, doAutoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String uriPath = intent.getStringExtra(EXTRA_FROM_URI);
			delete(uriPath);
		}
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// broadcaster is assigned first, because the receivers registered below and every
		// broadcast helper use it.
		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create channel (mandatory on Android Oreo)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, channelName, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The map is replaced if it is null or the shared EMPTY map, so the service always has its
		// own map before the receivers can deliver events.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
		}
		cache.statusListener = internalListener;

		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// object does not register it twice. savingFile and loadingFile are reset together with
		// their receivers.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction(PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction(PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction(PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction(PACKAGE_NAME + ".FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, intentFilter);
			savingFile = "";
		}

		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}

		if(updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction(PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind for later binds instead of onBind.
		return true;
	}
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final save, so this instance never receives
		// the saver's result. Because savingFile is reset to "" first, startSaving cannot skip the
		// save.
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if(cache != null)
		{
			// The listeners are detached so the map, which may remain in the static registry,
			// stops calling back into the destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	// #endregion lifecycle overrides

	public final static String PACKAGE_NAME = "com.Nornelia.Sounds.Notification.Effects.Music.Ringtones";

	/**
	 * Actions handled by onStartCommand.
	 */
	public final static String ACTION_START = PACKAGE_NAME + ".AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = PACKAGE_NAME + ".AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the helper services and the listeners.
	 */
	public final static String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
	public final static String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";
	public final static String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
	public final static String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
	public final static String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
	public final static String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
	public final static String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

	/**
	 * Actions sent through broadcaster to local listeners, each with CATEGORY_DEFAULT.
	 */
	public final static String BROADCAST_STATUS_CHANGE = PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_SAVED = PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
	public final static String BROADCAST_LOADED = PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
	public final static String BROADCAST_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
	public final static String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_CANCELLED = PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCache.broadcast.ERROR";

	/**
	 * Null until onCreate runs. Every broadcast helper and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcaster;
}
