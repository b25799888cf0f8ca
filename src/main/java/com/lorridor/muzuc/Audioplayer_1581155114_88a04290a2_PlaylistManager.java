/*
 * Runs playlist jobs as queued intents on a worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job updates a status that is
 * kept in a field and also written to shared preferences. Each job reports its outcome through a
 * local broadcast. The load and expand jobs store their result in the static current playlist, and
 * the expand and save jobs then read it from there. A cancel intent is acted on in onStartCommand,
 * which raises a flag and stops any running loader or expander before later jobs check for
 * cancellation.
 */
package com.lorridor.muzuc;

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

/**
 * IntentService that loads, expands, and saves playlists.
 */
public class Audioplayer_1581155114_88a04290a2_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.lorridor.muzuc.Audioplayer_1581155114_88a04290a2.PlaylistManager";
    public static final String EXTRA_PREFIX = "com.lorridor.muzuc.PlaylistManager.extra";
    public static final String BROADCAST_PREFIX = "com.lorridor.muzuc.Audioplayer_1581155114_88a04290a2.PlaylistManager.broadcast";
    /**
     * Name of the shared-preferences file that holds the status; getStatus reads the same file
     * from any context.
     */
    public static final String PREFS_NAME = "com.lorridor.muzuc.Audioplayer_1581155114_88a04290a2.PlaylistManager";

    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on only in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Broadcast actions sent through the local broadcast manager; ERROR and NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String STATUS = "STATUS"; // status preference key

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so it affects every later job handled by this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // A static reference to the current "loaded" playlist.
    private static Playlist currentPlaylist;
    /**
     * Reads the header first and reads the body only if the file is fresh enough. Returns null for
     * a missing, unreadable, invalid, cancelled or stale file. For a cancelled header, the status
     * stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
        Playlist result = null;
        // The new loader is stored in the field before loading starts so that a cancel or
        // onDestroy can set its stop mode mid-load.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long timeFileSaved, now, age;
                now = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException, which the handler below maps
                // to NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // If a max age has been specified, only load the playlist
                    // if it isn't too old.
                    timeFileSaved = loader.timestamp;
                    age = now - timeFileSaved;
                    // A max age of 0 or less skips the check. With a max of 86,400,000 and a file
                    // saved 30 hours ago, age is 108,000,000, so the status is STALE and no playlist
                    // is returned. A negative age (saved time in the future) also counts as stale.
                    if (maxAgeMilliSeconds > 0 &&
                            (age < 0 || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Create an intent that can be used to tell the PlaylistManager
     * to load a playlist.
     * @param  context the context of the current app
     * @param  filename the file to load
     * @return the intent to get the manager to load the specified file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581155114_88a04290a2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero loads the playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1581155114_88a04290a2_PlaylistManager() {
        super("Audioplayer_1581155114_88a04290a2_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Adds a trailing dot so that callers can append action names directly.
        return ACTION_PREFIX + ".";
    }

    /**
     * The field is static, so the value survives after this service is destroyed and is shared by
     * every instance in the process.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a missing playlist fails at once. broadcastError then sends
        // ERROR_SAVING, with the filename extra left out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // While the status is SAVING, onDestroy leaves the loader running so that a partly
            // written file is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a cancel intent can still reach the saving
            // loader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Save the status in a preference so it can be read by getStatus
    private void setStatus(PlaylistStatus status) {
        // Status is kept in two places. The field feeds broadcasts and onDestroy in this instance,
        // and the preference is read by other components through getStatus.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Save a preference. This is used to save the status of the PlaylistManager.
     * @param key the key under which to save the preference
     * @param value the value to assign to the preference
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The status is stored as the enum constant name. commit writes synchronously, so a
        // getStatus call made right after this returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the broadcast carries the reason for the
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has ever been saved. Otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the preference each time, so they reflect the last setStatus made by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is ready for every
        // job.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't stop the loader if it's in the middle of a save operation.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
        }
        // Cancels an expander that is waiting or building so that it does not outlive the service.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intents sent to the manager to load, expand, save, or cancel
     * playlists.
     * @param  intent an intent containing action and extras details regarding
     *         what to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist loaded = null, expanded = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a bad request briefly
                // reports LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day are rejected.
                // createLoadIntent passes 0 to turn the age check off.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Any one of three signals marks the load as cancelled: the service flag, the
                    // loader's state, or an expander left in this instance from an earlier job.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        if (loaded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared current playlist, which a later expand or save
                            // works on.
                            currentPlaylist = loaded; // reset the loaded playlist
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                   }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Get the last loaded playlist.
                playlist = Audioplayer_1581155114_88a04290a2_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Get the playlist ID used in case an error is encountered
                    final String playlistId = playlist.id;
                    // Get the resource IDs of the track details.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                              titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                              descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                              trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. For example, "list"
                    // with the flag set saves, and "" never does. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started ends the job before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist with the track details
                            // held in the resources.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId),
                                               titles = res.getStringArray(titlesResId),
                                               descriptions = res.getStringArray(descriptionsResId),
                                               trackTypes = res.getStringArray(trackTypesResId);
                                // Copies metadata that the expander does not get from its
                                // constructor, so the expanded playlist keeps the original's
                                // image, description, author and date.
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.date = playlist.date;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated before the broadcast, just as with a load.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, getCurrentPlaylist returns the expanded playlist, so a
                            // later ACTION_SAVE writes the expanded version.
                            currentPlaylist = expanded; // reset the loaded playlist
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFilename);                            
                        }
                    }
                    else {
                        // The build returned null without being cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand. The error
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A missing current playlist or
                // filename ends the job as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(Audioplayer_1581155114_88a04290a2_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; onStartCommand has already handled the cancel.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread before the intent is queued, so a cancel
        // takes effect while an earlier job is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which cancels the loader and expander
            // again.
            stopSelf();
        }
        // Even a cancel intent is passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
