package com.lorridor.muzuc;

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
 * A service to manage the audio cache. A separate AudioCacheMap object is kept for each cache filename. These maps
 * are loaded on request when needed and kept in a static map.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    //region Properties


    //region Static and instance flags


    // Loaded caches keyed by cache filename
    private static Map<String, AudioCacheMap> cacheMaps;


    //endregion


    //region State flags


    // The filename of the playlist that the current cache items belong to (if any)
    private String currentFilename = "";
    // The filename of the playlist that we are currently saving (if any)
    private String savingFilename;
    // The filename of the playlist that we are currently loading (if any)
    private String loadingFilename;
    // The filename of the playlist that we need to load as soon as we've finished saving (if any)
    private String queuedFilename = "";
    // The number of current downloads in progress
    private int activeDownloads;
    // Time of the last change to the cache
    private long lastChangeTime;
    // Time of the last save of the cache to file
    private long lastSaveTime;
    // Time the save in progress started
    private long saveStartTime;
    // Set of URLs of files that we are currently downloading
    private Set<String> pendingDownloads;


    //endregion


    //region Members


    // Listeners
    private AudioCacheProvider.StatusListener statusListener;
    /**
     * Attached to every map this service adopts and detached in onDestroy. A failed delete is
     * reported as an error for the source URL, with the local path in the message.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Initialisers run in declaration order, so cacheStatusListener below is still null when this
     * map is built. onCreate attaches it after construction.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    /**
     * Every status change in the current map marks the cache as changed for hasChanges, broadcasts
     * STATUS_CHANGE locally and then calls the optional statusListener.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Status changed
            lastChangeTime = System.currentTimeMillis();
            // Broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.muzuc.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.muzuc.extra.STATUS", status.name());
            intent.putExtra("com.example.muzuc.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            // Also notify if a custom listener has been configured
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    //endregion


    //endregion


    //region Statics


    static int getDefaultCacheSize() {
        return 1024;
    }

    // Puts this service in the foreground for a new download
    private void startForegroundNotification(final Notification notification) {
        // Increment the count of pending downloads
        activeDownloads++;
        // Put this service in the foreground
        startForeground(R.id.audio_download_notification, notification);
    }

    // Takes back the count of startForegroundNotification for a call that started no download
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Remove the notification if there are no active downloads
            stopForeground(true);
        }
    }

    /**
     * Registers the specified cache for use under a filename.
     * @param filename The filename of the audio playlist that this cache is for (ignored when null/empty)
     * @param cache The cache to register (null to remove the cache registration)
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty filenames make the call do nothing, so nothing is ever registered under an
        // empty name. ConcurrentHashMap rejects null keys and values, and the checks here keep
        // them out.
        if (filename != null && filename.length() > 0) {
            // The map is static, so registrations outlive this service instance for as long as the
            // process lives.
            if (cacheMaps == null) {
                // Create map
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // Check if cache is specified or not
                if (cache != null) {
                    // Add or update the cache
                    cacheMaps.put(filename, cache);
                    return;
                }
                // Clean up previous cacheMap reference from the map
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gets the registered cache object for a specific filename (only currently loaded caches are registered).
     * @param filename The filename of the audio playlist to get cache for
     * @return The registered cache or null
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty filename, before the first registration, and for names
        // never registered or already removed.
        AudioCacheMap cache = null;
        if (filename != null &&
                filename.length() > 0 &&
                cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    // Saves a "not found" flag for the filename to SharedPreferences in the specified context
    private static void saveNotFoundFlag(final Context context, String filename) {
        if (filename != null &&
                filename.length() > 0) {
            // The preferences name and the "notfound_" key prefix must match the read in
            // loadInBackground.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Store "not found" flag
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously. The new value is visible to later reads
                    // in this process at once.
                    editor.apply();
                }
            }
        }
    }


    //endregion


    //region private methods


    // Saves the current cache to the filesystem in the background
    private void saveCache(final String filename) {
        // Reads the cache field at call time, so setCurrent has to call this before the field is
        // replaced.
        switchCache(filename, cache);
    }

    // Saves the given cache under the given filename in the background
    private void switchCache(final String filename, final AudioCacheMap newCache) {
        // A save for a filename that is already being saved is dropped, not queued. Only the
        // filename travels in the intent, so the map is registered under that name first for the
        // saver to look up. On Android 8.0 and later, a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        if (filename != null && filename.length() > 0 &&
                newCache != null &&
                !filename.equals(savingFilename)) {
            // Create intent
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register cache for saving using static method
            registerCache(filename, newCache);
            // Add filename
            intent.putExtra("com.example.muzuc.extra.FILENAME", filename);
            // Update saving file
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // Start saver as a foreground service
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Sets the current playlist filename, optionally merging the previous cache into the new one
    private void setCurrentWithMerge(final String filename, boolean useAsyncMode) {
        // Without a registered map, a fresh placeholder replaces the current one, taking its items
        // when merging. When the load started below finishes, the LOADED handler calls this
        // again with merging on, so whatever the placeholder gathered meanwhile is merged into the
        // map then registered under the filename.
        AudioCacheMap cache = getCache(filename);
        // Check for null
        if (cache == null) {
            AudioCacheMap previous = this.cache;
            // Create an empty one and load the saved cache in the background
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            if (useAsyncMode && previous != null) {
                this.cache.merge(previous);
            }
            this.cache.statusListener = cacheStatusListener;
            // Register
            registerCache(filename, this.cache);
            // Registered before the load starts, so getCache already finds a map for this name
            // while the load runs.
            startLoad(filename);
        } else {
            // Update
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            // Merge the previous cache into the new one if requested
            if (useAsyncMode && this.cache != null && cache != this.cache) {
                // Items of the map being left are merged into the registered one, which then
                // becomes current.
                cache.merge(this.cache);
            }
            // Use merged cache
            this.cache = cache;
        }
        // Update current file
        currentFilename = filename;
    }

    // Saves the cache to the filesystem in background if anything happened since the last save
    private void saveIfChanged() {
        // If something changed since the last save, start a save event
        if (hasChanges()) {
            switchCache(currentFilename, cache);
        }
    }

    // Broadcasts an already in cache message
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FROM_URI", from);
        intent.putExtra("com.example.muzuc.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns true if a change to the cache was made since the last save operation, or false
    private boolean hasChanges() {
        // Both times start at 0, so a new service reports no changes until a status change or a
        // completed load. lastSaveTime is set only when the saver reports SAVED for the file being
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    // Gets a notification builder for the download in progress message
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by the foreground notification and all progress updates, so a
        // field set by one call, such as the progress bar, stays until another call overwrites it.
        // The channel id must match the one created in onCreate.
        if (notificationBuilder == null) {
            // Create a new notification builder (only the status message and progress are missing)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Adds the URL of a file that is known to be downloading in the background
    private void addPendingDownload(String url) {
        // Created lazily. The receivers set it back to null once it empties, so every reader must
        // allow null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    // Starts a load event
    final void startLoad(String filename) {
        // A second request for the file already loading is ignored until the loader receiver
        // clears loadingFilename for it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.muzuc.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as a plain service, unlike saves and updates, which go through
            // startForegroundService.
            startService(intent);
            // Remove queued filename if it's the one we're working on
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Sets the cache size of an item in the current cache.
     * @param from The from of the audio file
     * @param cacheSize The cache size
     */
    public final void setCacheSize(String from, int cacheSize) {
        if (cache != null) {
            cache.setCacheSize(from, cacheSize);
        }
    }

    /**
     * Sets the cache size and the status of an item in the current cache.
     * @param from The from of the audio file
     * @param cacheSize The cache size
     * @param status The status to set
     */
    public final void setCacheSizeAndStatus(String from, int cacheSize, CacheItem.Status status) {
        if (cache != null) {
            cache.setCacheSizeAndStatus(from, cacheSize, status);
        }
    }

    /**
     * Sets the status of an item
     * @param cacheFilename The key of the item
     * @param status The new status to set
     */
    public final void setStatus(final String cacheFilename, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(cacheFilename, status);
        }
    }

    /**
     * Helper for broadcastIntent when broadcasting downloaded intent
     * @param from The from of the audio file
     * @param to The local filename of the audio file
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FROM_URI", from);
        intent.putExtra("com.example.muzuc.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the local cached flag on a specific audio item
     * @param cacheFilename the key of the item to set flag for
     * @param isCached Whether the item is cached
     */
    public final void setCacheFlag(String cacheFilename, boolean isCached) {
        if (cache != null) {
            cache.setCacheFlag(cacheFilename, isCached);
        }
    }

    /**
     * Downloads the specified file to the cache. If the file is already in the cache and not
     * overwritten, its status is set to ready.
     * @param from The from of the audio file
     * @param overwrite Whether we should download again if it's already downloaded or not.
     * @param autoplay When downloaded, play it immediately
     * @param autoplayIntent When autoplay is true and this intent is not null, it is sent when the
     *                       download finishes.
     * @return Whether the file is already in the cache or its download was started
     */
    public final boolean download(String from, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if this file is already being downloaded
        if (isPending(from)) {
            // Already downloading
            return true;
        }
        // We always start a foreground notification, even if not downloading
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // Check if no URL was passed
        if (cache != null &&
                from != null && from.length() > 0) {
            // Check if already downloaded, if we're not overwriting
            if (!overwrite && cache.isReady(from)) {
                String to = cache.getFilePath(from);
                File file = new File(to);
                // A ready flag can outlive the file on disk. If the file is gone, the item is
                // downloaded again below.
                if (file.exists()) {
                    // Add (or touch) to cache
                    cache.setStatus(from, CacheItem.Status.READY);
                    // Broadcast event
                    broadcastAlreadyInCache(from, to);
                    stopForegroundNotification();
                    // Done
                    return true;
                }
                // Otherwise, file doesn't exist anymore, so continue on as normal
            }
            // The foreground notification and the activeDownloads increment above happen on every
            // call that gets past isPending; a call that starts no download takes them back.
            if (StorageUtils.isWritable()) {
                // Add the download to the cache queue & create directory if needed
                cache.setStatus(from, CacheItem.Status.QUEUED);
                // The status is set before the directory exists and the item is added, so
                // listeners see QUEUED before any file is created.
                File file = new File(cache.getCacheDirectory());
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Get filename for downloading
                String to = cache.createFileName(from);
                // Add the item to the cache (before downloading it)
                cache.addItem(from, to);
                // Download file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.muzuc.extra.FROM_URI", from);
                // Read back after addItem so the path reflects the file name just created.
                intent.putExtra("com.example.muzuc.extra.TO_PATH", cache.getFilePath(from));
                intent.putExtra("com.example.muzuc.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.muzuc.extra.AUTOPLAY", autoplay);
                // The playlist name travels with the download so the receiver can tell, when it
                // finishes, whether the playlist has changed since. A finished download for a
                // playlist that is no longer current is handed to AudioCacheUpdater.
                intent.putExtra("com.example.muzuc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.muzuc.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.muzuc.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the ready check above is skipped.
                intent.putExtra("com.example.muzuc.extra.OVERWRITE", false);
                // HTML is not accepted, since it's text instead of audio
                ArrayList<String> unacceptables = new ArrayList<String>();
                // The downloader is also told which MIME types to reject.
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.example.muzuc.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // Asynchronously fetch the file
                startService(intent);
                // Add the from to the list of pending downloads
                addPendingDownload(from);
                // Return we're loading it properly
                return true;
            }
        }
        // If we got here, the download could not be started
        stopForegroundNotification();
        return false;
    }

    /**
     * Gets the cache directory for this instance
     * @return The cache directory or an empty string if there is no cache
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Helper for broadcastIntent when broadcasting deleted intent
     * @param from The from of the audio file
     * @param to The local filename of the audio file
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FROM_URI", from);
        intent.putExtra("com.example.muzuc.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper for broadcastIntent when broadcasting generic error intent
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Requests the specified cache to be loaded in the background and merged into the current one
     * @param filename The filename of the playlist to load
     */
    public final void loadInBackground(String filename) {
        // A null filename throws here.
        if (filename.length() > 0) {
            // Check if we have a flag marking "not found"
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                // Once saveNotFoundFlag has stored true for a name, this method skips that name on
                // every later call. This class only ever writes true.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Read "not found" flag
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // If marked file doesn't exist, don't waste time checking
            if (!markedNotFound && !filename.equals(currentFilename)) {
                // Try to load in background (merging & deleting when finished)
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.muzuc.extra.FILENAME", filename);
                // Add merge and delete trigger
                intent.putExtra("com.example.muzuc.extra.MERGE_AND_DELETE", true);
                // Background merge loads are not tracked in loadingFilename, so repeated calls for
                // one name can start more than one load.
                startService(intent);
            }
        }
    }

    /**
     * Helper for broadcastIntent when broadcasting generic error intent for a specific URL
     * @param file Some representation of the file
     * @param errMsg The error message
     */
    final void broadcastErrorFor(String file, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.example.muzuc.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Configures which playlist filename is current.
     * If a previous filename was set, its cache is saved first. The cache for the new filename
     * is taken from the registered caches or loaded in the background.
     * @param filename The filename of the playlist to switch to
     */
    public final void setCurrent(String filename) {
        // A null filename throws here.
        if (filename.length() > 0) {
            if (cache != null) {
                // Check if filename changed
                if (filename.equals(currentFilename)) {
                    // No change to playlist filename
                    return;
                }
                // When no playlist was current yet, items gathered in the unnamed map are merged
                // into the new playlist's map instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // First cache file: merge the current cache into it
                    setCurrentWithMerge(filename, true);
                    return;
                }
                // Register the previous cache
                registerCache(currentFilename, cache);
                // Save the current cache to the filesystem
                saveCache(currentFilename);
            }
            // Also reached when cache is null after onDestroy; nothing is saved or merged then.
            setCurrentWithMerge(filename, false);
        }
    }

    // Returns whether the specified URL is pending download
    final boolean isPending(String url) {
        // Null-safe on both the set and the URL.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Downloads the specified item without overwriting and without autoplay
     * @param from The from of the audio file
     * @return Whether the file is already in the cache or its download was started
     * @see #download(String, boolean, boolean, PendingIntent)
     */
    public final boolean downloadDefault(String from) {
        return download(from, false, false, null);
    }

    /**
     * Cancels the download of an item if it is queued or downloading.
     * @param from The from of the audio file
     */
    public final void cancelDownload(String from) {
        // Check for no cache yet
        if (cache != null) {
            // No URL
            if (from != null && from.length() > 0) {
                // Only queued or running downloads are cancelled. The status change and pending
                // cleanup happen later, when the downloader broadcasts CANCELLED.
                CacheItem.Status status = cache.getStatus(from);
                // Perform check
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    // The current playlist name is sent along, as for downloads, so the CANCELLED
                    // broadcast is matched against the current playlist.
                    Intent intent = new Intent("com.example.muzuc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.muzuc.extra.FROM_URI", from);
                    intent.putExtra("com.example.muzuc.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.muzuc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the cached file of an item and clears its cached flag
     * @param from The from of the audio file
     * @return Whether the item was ready and its deletion was handled
     */
    public final boolean deleteCache(final String from) {
        // Check for no cache (nothing to do yet)
        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // Check if we can even write
        if (!StorageUtils.isWritable() ||
                !cache.isReady(from)) {
            // Only items marked ready can be deleted; queued or downloading items return false.
            return false;
        }
        // Get file to delete
        final String to = cache.getFilePath(from);
        final AudioCacheMap itemCache = cache;
        // An empty path skips the deletion but still returns true.
        if (to != null && to.length() > 0) {
            // Delete physical file
            File file = new File(to);
            if (file.exists()) {
                // Start delete immediately (on background thread)
                DeleteFileTask bgDeleteTask =
                        new DeleteFileTask(
                                new DeleteFileTask.Listener() {
                                    // Runs later, when the task finishes, and updates the map the
                                    // item was deleted from, even after a playlist switch.
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // If we deleted the file successfully
                                        if (deleted) {
                                            // Clear the cached flag
                                            itemCache.setCacheFlag(from, false);
                                            // Update status (will also broadcast)
                                            itemCache.setStatus(from, CacheItem.Status.READY);
                                            // Broadcast deleted intent
                                            broadcastDeleted(from, to);
                                        } else {
                                            // Unable to delete
                                            broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
                                        }
                                    }
                                });
                bgDeleteTask.execute(to);
            } else {
                // Clear the cached flag
                cache.setCacheFlag(from, false);
                // Update status (will also broadcast)
                cache.setStatus(from, CacheItem.Status.READY);
            }
        }
        // True means the deletion was handled or started, not that the file is gone. The result of
        // a background delete arrives later as DELETED or ERROR.
        return true;
    }

    /**
     * Gets the CacheItem object associated with an item.
     * @param cacheFilename A unique key representing this item for caching purposes
     * @return The cache item, or an empty one if there is no cache
     */
    public final CacheItem getItem(String cacheFilename) {
        if (cache != null) {
            return cache.getItem(cacheFilename);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Gets whether a specific item is cached or not
     * @param cacheFilename The key of the item to check
     * @return Whether the item is in cache or not
     */
    public final boolean isCached(String cacheFilename) {
        if (cache != null) {
            return cache.isCached(cacheFilename);
        } else {
            return false;
        }
    }

    /**
     * Gets whether a specific item is ready for playback.
     * @param cacheFilename The key of the item to check
     * @return Whether the file is available to play.
     */
    public final boolean isReady(String cacheFilename) {
        if (cache != null) {
            return cache.isReady(cacheFilename);
        } else {
            return false;
        }
    }

    /**
     * Gets the full path of a cached file, or an empty string if there is no cache.
     * NOTE: File existence is not checked
     * @param cacheFilename The key of the item to check
     * @return The full path on the file system of the file
     */
    public final String getFilePath(String cacheFilename) {
        if (cache != null) {
            return cache.getFilePath(cacheFilename);
        } else {
            return "";
        }
    }

    /**
     * Gets the actual filename of a cached file, or an empty string if there is no cache.
     * NOTE: File existence is not checked
     * @param cacheFilename The key of the item to check
     * @return The actual filename of the file (minus path)
     */
    public final String getFileName(String cacheFilename) {
        if (cache != null) {
            return cache.getFileName(cacheFilename);
        } else {
            return "";
        }
    }


    //endregion


    //region Methods


    /**
     * Helper for broadcastIntent when broadcasting loaded intent
     * @param filename The filename of the playlist that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper for broadcastIntent when broadcasting cancelled intent
     * @param filename The filename of the playlist that was cancelled
     */
    final void broadcastCancelled(String filename) {
        // Broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.example.muzuc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.muzuc.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    //endregion


    //region Life cycle


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind, each given this same service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all had unbound.
        return true;
    }

    // Local version of the broadcast manager
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        // Perform base initialization
        super.onCreate();
        // Get references to key classes & objects
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Install notification channel (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel object
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Make notifications non-intrusive (hidden on the lock screen, no badge, lights or vibration)
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // IMPORTANCE_LOW shows the notification without sound.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Create the channel (or update it)
            notificationManager.createNotificationChannel(channel);
        }

        // Create the default cache map (if necessary)
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initialiser normally creates the map. This also covers a null field or the
            // shared EMPTY instance.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        // This is attached here, not at the field, because of initialisation order. Without it,
        // status changes in this map would not reach cacheStatusListener, so they would neither be
        // broadcast nor mark the cache as changed.
        cache.statusListener = cacheStatusListener;

        //region Register for local broadcasts


        // Only create them if they don't already exist
        if (downloaderReceiver == null) {
            // Register receiver
            final IntentFilter filter = new IntentFilter("com.example.muzuc.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.muzuc.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.muzuc.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.muzuc.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.muzuc.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Register receiver
            final IntentFilter filter = new IntentFilter("com.example.muzuc.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.muzuc.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.muzuc.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // A save or load reported while no receiver was registered can't clear these busy
                // flags, so they are reset when the receivers are registered.
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clear busy flag
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Register receiver
            final IntentFilter filter = new IntentFilter("com.example.muzuc.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.muzuc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.muzuc.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.muzuc.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clear busy flag
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Register receiver
            final IntentFilter filter = new IntentFilter("com.example.muzuc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.muzuc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.muzuc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }


        //endregion
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action throws. START_NOT_STICKY below
        // means the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.muzuc.AudioCache.action.START")) {
            // Do nothing, we're already here
        } else if (action.equals("com.example.muzuc.AudioCache.action.SAVE_CACHE")) {
            // Get filename
            String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
            // Check if filename empty
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // Use the current filename
                filename = currentFilename;
            }
            // Check if we should only save if there are changes
            if (!intent.getBooleanExtra("com.example.muzuc.extra.ONLY_IF_CHANGED", false) ||
                    hasChanges()) {
                // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
                // last completed save. With no filename and no current playlist, saveCache ignores
                // the request.
                saveCache(filename);
            }
        } else if (action.equals("com.example.muzuc.AudioCache.action.LOAD_CACHE")) {
            // Get filename
            String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
            // Check if filename empty
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // Use the current filename
                filename = currentFilename;
            }
            // Load cache
            startLoad(filename);
        } else if (action.equals("com.example.muzuc.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.muzuc.AudioCache.action.DOWNLOAD")) {
            // A download for a URL that is already pending is ignored inside download.
            download(
                    intent.getStringExtra("com.example.muzuc.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.muzuc.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.muzuc.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.muzuc.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.muzuc.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.muzuc.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Release broadcast receivers (if present)
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save and before cache is cleared, so no late
            // broadcast reaches a handler that uses the map once it is null.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clear busy flag
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Clear busy flag
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes before releasing the map
        saveIfChanged();

        // Release map and listeners
        if (cache != null) {
            // The final save only starts here and finishes in AudioCacheSaver; its SAVED broadcast
            // is no longer received. The map stays registered in the static registry, so the saver
            // can still read it after the listeners are detached.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        // Perform base shutdown
        super.onDestroy();
    }


    //endregion


    //region Receiver classes


    /**
     * Helper class to receive updates from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        //region Methods


        // Called when the updater has updated a cache
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives results from AudioCacheUpdater for downloads recorded under a playlist
            // other than the current one. isPending is the only filter here, and the current map
            // is not touched.
            String action = intent.getAction();
            if ("com.example.muzuc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get file
                String key = intent.getStringExtra("com.example.muzuc.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Get file path
                    String path = intent.getStringExtra("com.example.muzuc.extra.PATH");
                    // Check for autoplay request
                    if (intent.getBooleanExtra("com.example.muzuc.extra.AUTOPLAY", false)) {
                        // Get the intent to autoplay
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.muzuc.extra.AUTOPLAY_INTENT");
                        // send throws CanceledException if the pending intent was cancelled;
                        // playback is then skipped without notice.
                        if (autoplayIntent != null) {
                            // Try to send the pending intent to start playing the audio file
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // Check if explicit pending
                    if (isPending(key)) {
                        // Remove from pending
                        if (pendingDownloads != null) {
                            // An emptied set is dropped to null, matching the lazy creation in
                            // addPendingDownload.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Finish task and update notification
                        activeDownloads--;
                        // Clamped at 0 because keys can enter pendingDownloads through the
                        // DOWNLOADING broadcast without activeDownloads being raised, so
                        // decrements can outnumber increments. The last finished download saves
                        // changes first and then removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save changes
                            saveIfChanged();
                            // Remove the notification if there are no active downloads
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.muzuc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Check if explicit pending
                String key = intent.getStringExtra("com.example.muzuc.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove from pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Finish task and update notification
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save changes
                        saveIfChanged();
                        // Remove the notification if there are no active downloads
                        stopForeground(true);
                    }
                }
            } else if ("com.example.muzuc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Check if explicit pending
                String key = intent.getStringExtra("com.example.muzuc.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove from pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Finish task and update notification
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save changes
                        saveIfChanged();
                        // Remove the notification if there are no active downloads
                        stopForeground(true);
                    }
                }
            }
        }


        //endregion


        //region Constructor


        public AudioCacheUpdaterReceiver() {
            super();
        }


        //endregion
    }

    /**
     * Helper class to receive updates from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        //region Methods


        // Called when the downloader has posted info about a download task
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check if intent is for the current cache file
            String filename = intent.getStringExtra("com.example.muzuc.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a playlist name never counts as current. Broadcasts for other
            // playlists are still handled below when the key is cached in the current map.
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            // Check for download in progress
            if ("com.example.muzuc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.muzuc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads for the current cache file or items in the current cache
                    if (isCurrent || cache.isCached(key)) {
                        // Downloads started outside download() become pending here too, so
                        // isPending dedup and cleanup also cover them. activeDownloads is not
                        // raised for them.
                        String path = intent.getStringExtra("com.example.muzuc.extra.TO_PATH");
                        // Update status on cache item
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Add to pending
                        addPendingDownload(key);
                        // Also broadcast the "downloading" state
                        Intent dIntent = new Intent();
                        dIntent.setAction("com.example.muzuc.AudioCache.broadcast.DOWNLOADING");
                        dIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dIntent.putExtra("com.example.muzuc.extra.FROM_URI", key);
                        dIntent.putExtra("com.example.muzuc.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(dIntent);
                    }
                }
            }
            // Check for downloads
            if ("com.example.muzuc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.muzuc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads for the current cache file or items in the current cache
                    if (isCurrent || cache.isCached(key)) {
                        // Get file path
                        String path = intent.getStringExtra("com.example.muzuc.extra.TO_PATH");
                        // Set cached flag
                        cache.setCacheFlag(key, true);
                        // Update status (will also broadcast)
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Check for autoplay request
                        if (intent.getBooleanExtra("com.example.muzuc.extra.AUTOPLAY", false)) {
                            // Get the intent to autoplay
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.muzuc.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // Try to send the pending intent to start playing the audio file
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // isCurrent alone counts as finishing an explicit download, so a key for
                        // the current playlist lowers activeDownloads even if it was never in
                        // pendingDownloads.
                        // Check if explicit pending
                        if (isCurrent || isPending(key)) {
                            // Remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            // Finish task and update notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save changes
                                saveIfChanged();
                                // Remove the notification if there are no active downloads
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                    // Downloads for another cache file are recorded by AudioCacheUpdater
                    if (!isCurrent) {
                        // Get intent data
                        String path = intent.getStringExtra("com.example.muzuc.extra.TO_PATH");
                        // The updater needs all three values. If any is missing, the download is
                        // not recorded for its playlist.
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent uIntent = new Intent("com.example.muzuc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Pass on the data of the download intent
                            if (intent != null) {
                                // Copying every extra forwards the autoplay flag and intent along
                                // with the download data. KEY and PATH are added on top.
                                uIntent.putExtras(intent.getExtras());
                            }
                            // Add key and filename for cache persistence
                            uIntent.putExtra("com.example.muzuc.extra.AUDIO_CACHE_FILENAME", filename);
                            uIntent.putExtra("com.example.muzuc.extra.KEY", key);
                            uIntent.putExtra("com.example.muzuc.extra.PATH", path);
                            // Start update as a foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, uIntent);
                        }
                    }
                }
            } else if ("com.example.muzuc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.muzuc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads for the current cache file or items in the current cache
                    if (isCurrent || cache.isCached(key)) {
                        // Missing extras default to 0, and setProgress(0, 0, false) hides the
                        // progress bar. The casts are exact only up to 2,147,483,647 bytes; a
                        // total of 3,000,000,000 becomes -1,294,967,296 as an int.
                        long bytesRead = intent.getLongExtra("com.example.muzuc.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.example.muzuc.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.muzuc.extra.TO_PATH");
                        String filename1 = "";
                        // For example, "/data/x/song.mp3" gives "song.mp3". A backslash is only
                        // searched for when the path has no forward slash. A path with neither
                        // separator is shown whole, and a null path shows empty text.
                        if (path != null) {
                            // Get filename from path by searching for last "/" or "\" and truncating string
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename1 = path.substring(slash + 1);
                            } else {
                                filename1 = path;
                            }
                        }
                        // Update the user
                        Notification progressNotification =
                                getNotificationBuilder()
                                        .setContentText(filename1)
                                        .setProgress((int) bytesTotal, (int) bytesRead, false)
                                        .build();
                        // Posting under the foreground notification's id replaces it in place
                        // rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.example.muzuc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.muzuc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads for the current cache file or items in the current cache
                    if (isCurrent || cache.isCached(key)) {
                        // Update status (will also broadcast)
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // Check if explicit pending
                        if (isCurrent || isPending(key)) {
                            // Remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Finish task and update notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save changes
                                saveIfChanged();
                                // Remove the notification if there are no active downloads
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.muzuc.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.muzuc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads for the current cache file or items in the current cache
                    if (isCurrent || cache.isCached(key)) {
                        // Update status (will also broadcast)
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        // Here the downloader's message is sent in the FILE extra, and no
                        // ERROR_MESSAGE extra is set, unlike broadcastErrorFor.
                        String lastError = intent.getStringExtra("com.example.muzuc.extra.ERROR_MESSAGE");
                        if (lastError != null && lastError.length() > 0) {
                            // Use the error message directly
                            Intent dIntent = new Intent();
                            dIntent.setAction("com.example.muzuc.AudioCache.broadcast.ERROR");
                            dIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            dIntent.putExtra("com.example.muzuc.extra.FILE", lastError);
                            localBroadcastManager.sendBroadcast(dIntent);
                        } else {
                            // Use a generic error message
                            broadcastError();
                        }
                        // Check if explicit pending
                        if (isCurrent || isPending(key)) {
                            // Remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Finish task and update notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save changes
                                saveIfChanged();
                                // Remove the notification if there are no active downloads
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }


        //endregion
    }

    /**
     * Helper class to receive updates from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        //region Methods


        // Called when the saver has finished, was cancelled or failed
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check for cache save done
            if ("com.example.muzuc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                // Results for a file other than the one being saved are ignored. lastSaveTime
                // marks when the save started, so changes made while it ran are saved next time.
                // Each outcome (saved, cancelled or error) clears savingFilename and starts any
                // queued load.
                if (filename != null && filename.equals(savingFilename)) {
                    // Set saving time
                    lastSaveTime = saveStartTime;
                    // Broadcast that the cache was saved
                    Intent sIntent = new Intent();
                    sIntent.setAction("com.example.muzuc.AudioCache.broadcast.SAVED");
                    sIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sIntent.putExtra("com.example.muzuc.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(sIntent);
                    // Clear saving flag
                    savingFilename = "";
                    // Check if there's a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the file
                        startLoad(queuedFilename);
                        // Clear flag
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.muzuc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast the cancellation
                    broadcastCancelled(filename);
                    // Clear saving flag
                    savingFilename = "";
                    // Check if there's a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the file
                        startLoad(queuedFilename);
                        // Clear flag
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.muzuc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Message
                    broadcastError();
                    // Clear saving flag
                    savingFilename = "";
                    // Check if there's a queued load
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the file
                        startLoad(queuedFilename);
                        // Clear flag
                        queuedFilename = "";
                    }
                }
            }
        }


        //endregion


        //region Constructor


        public AudioCacheSaverReceiver() {
            super();
        }


        //endregion
    }

    /**
     * Helper class to receive updates from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        //region Methods


        // Called when the loader has loaded a cache from the local file system, was cancelled or failed.
        // In merge and delete mode a loaded cache is merged into the current one and its file is deleted.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check for cache load
            if ("com.example.muzuc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                // Without MERGE_AND_DELETE, only a load for the current playlist is applied; loads
                // for other names are dropped.
                if (filename != null && filename.length() > 0) {
                    // Check if we're merging and deleting (otherwise just switch caches)
                    if (intent.getBooleanExtra("com.example.muzuc.extra.MERGE_AND_DELETE", false)) {
                        boolean isSuccessful = false;
                        // A background load of the current playlist's own file is neither merged
                        // nor deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Loaded cache is registered in the static map
                            AudioCacheMap thisCache = getCache(filename);
                            // Only a map registered under filename is merged. Without one, nothing
                            // is merged, no file is deleted and no LOADED broadcast is sent.
                            if (thisCache != null) {
                                // Update delete listener and status listener
                                if (thisCache != null) {
                                    // Update
                                    thisCache.deleteListener = cacheDeleteListener;
                                    thisCache.statusListener = cacheStatusListener;
                                    // Merge the current cache into the loaded one
                                    if (thisCache != cache && cache != null) {
                                        // Current items are merged into the loaded map, which then
                                        // replaces the current map. It is registered under the
                                        // current playlist name, which does nothing while no
                                        // playlist is current.
                                        thisCache.merge(cache);
                                    }
                                    // Use merged cache
                                    cache = thisCache;
                                    // Register the cache
                                    registerCache(currentFilename, cache);
                                }
                                // File exists, so delete it
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs as a background task and its result
                                // is not checked.
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Start delete immediately (on background thread)
                                    DeleteFileTask bgDeleteTask =
                                            new DeleteFileTask(
                                                    new DeleteFileTask.Listener() {
                                                        @Override
                                                        public void onDeleted(boolean deleted) {
                                                            // Nothing to do
                                                        }
                                                    });
                                    bgDeleteTask.execute(absolutePath);
                                }
                                // Set before the delete completes. The not-found flag makes
                                // loadInBackground skip this name from now on, and the name is
                                // dropped from the registry so getCache no longer returns the
                                // merged map for it.
                                isSuccessful = true;
                                // Mark the file as gone
                                saveNotFoundFlag(AudioCacheService.this, filename);
                                // Remove item from the registered caches
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Marking a change makes the next saveIfChanged write the merged map under
                        // the current playlist name.
                        if (isSuccessful) {
                            // Flag as changed
                            lastChangeTime = System.currentTimeMillis();
                            // Let any listeners know the file was loaded under [filename]
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Check if filename active
                        if (filename.equals(currentFilename)) {
                            // Configure listeners & merge
                            setCurrentWithMerge(filename, true);
                            // Check if queued
                            if (filename.equals(queuedFilename)) {
                                // Clear queued flag since it's ready to go
                                queuedFilename = "";
                            }
                            // Flag as changed
                            lastChangeTime = System.currentTimeMillis();
                            // Let any listeners know the file was loaded under [filename]
                            broadcastLoaded(filename);
                            // Clear loading flag
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.muzuc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast the cancellation
                    broadcastCancelled(filename);
                    // Clear loading flag
                    loadingFilename = "";
                }
            } else if ("com.example.muzuc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                // Check if we're merging and deleting
                if (intent.getBooleanExtra("com.example.muzuc.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file as not found
                    saveNotFoundFlag(AudioCacheService.this, filename);
                } else {
                    // In merge mode a missing file only sets the not-found flag, so later
                    // background loads skip that name. Otherwise an error is reported only for the
                    // load tracked in loadingFilename.
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Message
                        broadcastError();
                        // Clear loading flag
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.muzuc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.example.muzuc.extra.FILENAME");
                // Errors while merging and deleting are ignored
                if (!intent.getBooleanExtra("com.example.muzuc.extra.MERGE_AND_DELETE", false)) {
                    // Errors from background merge loads are ignored.
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Message
                        broadcastError();
                        // Clear loading flag
                        loadingFilename = "";
                    }
                }
            }
        }


        //endregion


        //region Constructor


        public AudioCacheLoaderReceiver() {
            super();
        }


        //endregion
    }


    //endregion
}
