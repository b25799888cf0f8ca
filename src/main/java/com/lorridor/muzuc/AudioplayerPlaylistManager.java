/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. Every step records a PlaylistStatus in a
 * field and in private shared preferences, so other components can poll readStatus and the is...
 * helpers without binding to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save jobs then read, so in practice a load comes first.
 * Cancel requests skip the queue in onStartCommand and reach the running loader or expander
 * through volatile fields.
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

public class AudioplayerPlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy; it stays
     * UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object for both loading and saving, so one cancel path in onStartCommand and
     * onDestroy covers both.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance. It is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by the expand and save jobs.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true. Once a cancel arrives, every later intent this instance handles also
     * sees it.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581155059_7ce0faf27e_PlaylistManager");
    }

    /**
     * Actions and broadcasts share this prefix. The extras use a separate prefix of their own.
     */
    public static String getActionPrefix() {
        return "com.lorridor.muzuc.Audioplayer_1581155059_7ce0faf27e.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Intent extras
     */
    public static final String EXTRA_FILENAME = "com.lorridor.muzuc.PlaylistManager.extra.FILENAME";
    /**
     * These four extras name string-array resources for the expander. A missing extra reads as 0,
     * so callers must pass all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lorridor.muzuc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorridor.muzuc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorridor.muzuc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorridor.muzuc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorridor.muzuc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. An absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorridor.muzuc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.lorridor.muzuc.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference keys
     */
    protected static final String PREF_KEY_STATUS = "STATUS";

    /*
     * Broadcast actions
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Passes a max age of 0, so a load started with this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the read is cancelled, fails, or finds the file stale, missing or
     * unreadable. Cancelled reads leave the status at LOADING. The time is taken before
     * reading, so the read's own duration doesn't add to the file's age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // A new loader per call, stored in the field before load() so a cancel on the main thread
        // can set its stop mode mid-read.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Returns without setStatus; onHandleIntent then records CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                    return null;
                }

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example with maxAge 86400000: a file stamped 90000000 ms before timeNow gives
                // diff 90000000 > maxAge, so STALE. A stamp later than timeNow gives a negative
                // diff and is also stale.
                final long diff = timeNow - playlistLoader.timestamp;
                if ((maxAge > 0) && ((diff < 0) || (diff > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows and
     * readStatus elsewhere already sees it.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.lorridor.muzuc.Audioplayer_1581155059_7ce0faf27e.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step. The broadcast methods read the field, so they
     * must run after this call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, this.status);
    }

    /**
     * Must use the same preference file name as writeStatus. With no stored key it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.lorridor.muzuc.Audioplayer_1581155059_7ce0faf27e.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns true if a playlist is currently being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The resulting onDestroy also cancels a loader or expander that is still running.
                stopSelf();
            }
        }

        // The cancel intent is queued as well and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        long maxAge;
        Playlist playlist = null;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String[] files, titles, descriptions, trackTypes;
        Resources resources;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent, unlike createLoadIntent, which
                // sends 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once; the error broadcast carries the name only
                // when it is not null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Stop if the service, the loader or the expander was cancelled
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // This replaces whatever status loadPlaylist set, even FRESH if the cancel
                    // landed after the read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // A null playlist here means stale, not found or an unreadable file. The
                    // status in the not-loaded broadcast says which one.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                // Expands the shared current playlist, replacing playlist by the expanded result.
                playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion, so error broadcasts can still name the playlist after
                // the playlist variable is replaced or cleared.
                playlistId = playlist.id;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false. With the flag
                // set, savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                // Checked before any resources are read, so a cancel that is already pending skips
                // the expansion work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander gets only id and title here; the other metadata is copied
                        // below so the expanded playlist keeps it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.date = playlist.date;

                            // Builds a new Playlist from the four arrays, passed in the same order
                            // as their extras; the result replaces playlist.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Stop if expanding was cancelled
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast carries it too and
                    // makes it the current playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs after the expanded broadcast, so receivers see EXPANDED first, then SAVED
                // or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist either sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared current playlist holds. If nothing has been loaded or
                // expanded, it is null and the save fails with ERROR_SAVING.
                playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
     * broadcasts an error without writing.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a cancel or onDestroy can reach a save that is in
        // progress.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader keeps running through destroy so a save is not
        // cut short. The expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sends the current status field, so every caller runs setStatus first. The filename and id
     * extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The broadcast carries only the id. The playlist itself is handed over through
     * currentPlaylist, which receivers read with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers whether the file was STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the expanded one before receivers are told its id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }
}
