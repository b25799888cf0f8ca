/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to local receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can query progress from any ContextWrapper
 * without a service instance. A successful load stores its result in the static currentPlaylist,
 * which a later expand intent reads as its source, and an expand can go straight on to save its
 * result. A cancel intent is caught in onStartCommand on the main thread, so it can flag the
 * running file operation or expander before the queue reaches that intent.
 */
package com.lorridor.muzuc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous operations for loading,
 * expanding and saving playlists. Notify the calling Activity, via a LocalBroadcastManager,
 * about the result.
 */
public class Audioplayer_1581155165_b72180f1c5_PlaylistManager extends IntentService {
    /** How long a stored playlist is valid for: 24 hours */
	private final static long PLAYLIST_VALIDITY_MILLISECS = 24 * 3600 * 1000;

    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; onHandleIntent replaces it after each successful load or expand, and
     * expand and save read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread. The error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand and never reset here, so once it is set, any
     * later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Handles to the operation in flight, volatile so onStartCommand and onDestroy on the main
     * thread can set its stop mode or cancel it while the worker thread runs it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581155165_b72180f1c5_PlaylistManager() {
        super("Audioplayer_1581155165_b72180f1c5_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is accepted
     * whatever its timestamp; load intents without this extra fall back to the 24-hour limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent svcIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581155165_b72180f1c5_PlaylistManager.class);
        svcIntent.putExtra(EXTRA_FILENAME, fileName);
        svcIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return svcIntent;
    }

    /**
     * Returns the playlist only when the file loads and passes the age check, after setting FRESH
     * and passing it to AudioService.onPlaylistLoaded; otherwise returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel. currentPlaylist is set by the
     * caller, not here.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving in onStartCommand can set its
        // stop mode mid-load.
        playlistFile = new Playlist.PlaylistFile();

        final PlaylistStatus errorStatus;
        if(playlistFile == null) {
            return playlist;
        }
        try {
            // Taken before the load, so time spent reading the file does not add to fileAge.
            final long now = System.currentTimeMillis();
            playlistFile.load(Audioplayer_1581155165_b72180f1c5_PlaylistManager.this, fileName);

            // A failure is ERROR_LOADING; a cancel leaves LOADING, and onHandleIntent reports it.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // Cancelled or failed while loading: leave
                return playlist;
            }

            final long fileAge = now - playlistFile.timestamp;

            // With maxAge 86,400,000 (24 h) and a file stamped 90,000,000 ms before now, fileAge
            // exceeds maxAge, status becomes STALE and null is returned. A negative age, from a
            // timestamp later than now, is also STALE; a maxAge of 0 or less skips the check.
            if ((maxAge > 0L) && ((fileAge < 0L) || (fileAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.getPlaylist(Audioplayer_1581155165_b72180f1c5_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences stsPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((stsPrefs != null) && stsPrefs.contains(PP_STATUS)) {
            // The default is never used here, since contains has already confirmed the key.
            final String statusStr = stsPrefs.getString(PP_STATUS, result.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    /**
     * Writes the field first, then the preferences, so readers in this instance and readers in
     * other components agree once commit returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PP_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so every setStatus call is on disk before the broadcast
        // that follows it, and a receiver calling readStatus sees the new value.
        editor.commit();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the preferences, not the field, so they reflect the last status written
     * by any instance and it stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus thisStatus = readStatus(cw);
        return (thisStatus == PlaylistStatus.LOADING) || (thisStatus == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus thisStatus = readStatus(cw);
        return (thisStatus == PlaylistStatus.SAVING) || (thisStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager; the Service lifecycle runs onCreate before any
        // intent reaches onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not given StopMode.CANCEL; loads are.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
            // Cancels by setting the stop mode on the shared PlaylistFile; the worker thread is
            // not interrupted here.
            playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the stored status.
        if (intent == null) return;

        String playlistId;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Check if we have to load a playlist.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to PLAYLIST_VALIDITY_MILLISECS only when the intent carries no max-age
            // extra; createLoadIntent always supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_VALIDITY_MILLISECS);
            Playlist playlist = null;

            // Check if we have a valid filename
            if ((fileName != null) && (!"".equals(fileName))) {
                // A null or empty file name skips loading and is reported as ERROR_LOADING with no
                // filename extra when null.
                playlist = loadPlaylist(fileName, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            // Check if we were cancelled (stop button or interrupted file operation or expanding)
            if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // Checked after loadPlaylist returns, so a cancel overrides STALE, NOT_FOUND or
                // FRESH. Because a cancelled load leaves status at LOADING, this is where its
                // final status is recorded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            if (playlist != null) {
                // We successfully loaded the playlist: notify the Activity
                if (playlist != null) {
                    final Intent intentLoad = new Intent();
                    intentLoad.setAction(BCAST_PLAYLIST_LOADED);
                    intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, so an expand that follows uses this playlist as
                    // its source.
                    currentPlaylist = playlist;
                    intentLoad.putExtra(EXTRA_FILENAME, fileName);
                    intentLoad.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentLoad);
                }
            } else {
                // We have not successfully loaded the playlist
                final Intent intentError = new Intent();
                intentError.setAction(BCAST_PLAYLIST_NOT_LOADED);
                intentError.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                intentError.putExtra(EXTRA_STATUS, status.name());
                intentError.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intentError);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Check if we have to expand a playlist.
            setStatus(PlaylistStatus.EXPANDING);

            // Check we have a current valid playlist to work on
            final Playlist sourcePlaylist = currentPlaylist;
            // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without one
            // the error broadcast carries ERROR_EXPANDING and no id.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            playlistId = sourcePlaylist.id;
            Playlist playlist = null;

            // Each id names a string-array resource read below, and the four arrays reach
            // addTracks in url, title, description, type order.
            final int filesTag = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesTag = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsTag = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesTag = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving. A null name does not, because "".equals(null) is
            // false; savePlaylist then rejects it with ERROR_SAVING.
            final boolean save = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (!cancelled) {
                if (sourcePlaylist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // The expander starts with the source id and title; the metadata copied
                        // below keeps description, image, author and date on the built playlist.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if (playlistExpander != null) {
                            final String[] urlArray = res.getStringArray(filesTag);
                            final String[] titleArray = res.getStringArray(titlesTag);
                            final String[] descArray = res.getStringArray(descsTag);
                            final String[] typeArray = res.getStringArray(typesTag);

                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.date = sourcePlaylist.date;

                            playlist = playlistExpander.addTracks(urlArray, titleArray, descArray, typeArray).build();
                        }
                    }
                }
            } else {
                // A cancel that arrived before expansion started is reported with the source id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylist.id);
                playlist = null;
                return;
            }

            // Check if we were cancelled (stop button or interrupted file operation)
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Mark the playlist as expanded
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                // Notify the Activity
                if (playlist != null) {
                    final Intent intentExp = new Intent();
                    intentExp.setAction(BCAST_PLAYLIST_EXPANDED);
                    intentExp.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source, so a later save or expand works
                    // on it.
                    currentPlaylist = playlist;
                    intentExp.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentExp);
                }

                // Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING, and sends
                // its own broadcast after the expanded one.
                if (save) {
                    // Save the expanded playlist
                    savePlaylist(playlist, fileName);
                }
            } else {
                // Something wrong happened while expanding: notify the Activity
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Check if we have to save a playlist.
            setStatus(PlaylistStatus.SAVING);

            // Check we have a current playlist to work on and a valid filename
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // savePlaylist validates both values, so a null currentPlaylist or a missing name ends
            // as ERROR_SAVING.
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelled (stop button): we'll check for this in various places
        }
    }

    /**
     * For example, playlist non-null with name "list" leads to SAVING, then SAVED and a saved
     * broadcast, or ERROR_SAVING and an error broadcast if save throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // Record the saving status
            setStatus(PlaylistStatus.SAVING);

            // Now save the playlist
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                // While status is SAVING, onDestroy leaves this file alone, but a cancel intent in
                // onStartCommand still sets its stop mode.
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            } catch (IOException e) {
                // Something wrong happened while saving: notify the Activity
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        } else {
            // Reached for a null playlist or a null or empty name; the filename extra is added
            // only when the name is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Carries only the file name, so receivers get the saved playlist through getCurrentPlaylist.
     */
    private void sendSavedBroadcast(final String fileName) {
        final Intent intentSaved = new Intent();
        intentSaved.setAction(BCAST_PLAYLIST_SAVED);
        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intentSaved);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread so the cancel reaches the running operation at once
            // instead of waiting behind queued intents; the intent still goes to super, and
            // onHandleIntent later treats it as a no-op.
            if (ACTION_CANCEL.equals(action)) {
                // Check if we have been cancelled (stop button)
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels the expander again and sets
                // the file's stop mode again unless status is SAVING.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the current status name, which is how receivers tell error and cancel cases
     * apart; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        final Intent intentError = new Intent();
        intentError.setAction(BCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intentError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }

    /**
     * Prefixes every action and broadcast name; extras use the separate EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.lorridor.muzuc.Audioplayer_1581155165_b72180f1c5.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorridor.muzuc.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that holds the status for readStatus and saveStatus.
     */
    private static final String PREFS_NAME = "com.lorridor.muzuc.Audioplayer_1581155165_b72180f1c5.PlaylistManager";
    /**
     * The only key written to that file.
     */
    private static final String PP_STATUS = "STATUS";
    private static final String BCAST_SUFFIX = "broadcast.";
    private static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + BCAST_SUFFIX + "PLAYLIST_SAVED";
    private static final String BCAST_ERROR = ACTION_PREFIX + BCAST_SUFFIX + "ERROR";
    private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + BCAST_SUFFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BCAST_SUFFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
