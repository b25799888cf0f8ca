/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time, and reports
 * each outcome as a local broadcast. LOAD reads a playlist file and rejects it if it is older than
 * a maximum age. EXPAND builds a larger playlist from the static currentPlaylist plus four
 * string-array resources. SAVE writes currentPlaylist to a file. Every status change is also
 * stored in private shared preferences, so the static helpers can report it to other components.
 * EXPAND and SAVE need currentPlaylist to be set first, by a successful LOAD or by
 * setCurrentPlaylist. CANCEL takes effect at once from onStartCommand.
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

public class Audioplayer_1581154757_00bea22a80_PlaylistManager extends IntentService {
  /**
   * Preferences file holding the status under the key "STATUS". saveStatus writes it and the
   * static getStatus reads it.
   */
  private static final String PREFS_NAME =
      "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager";
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
   * this instance reports cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance. It is set by a successful load broadcast, by
   * expansion or by setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the file and expander in progress, so CANCEL and onDestroy can stop them.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audioplayer_1581154757_00bea22a80_PlaylistManager() {
    super(Audioplayer_1581154757_00bea22a80_PlaylistManager.class.getSimpleName());
  }

  /**
   * Sets the in-memory status and the persisted one together. Because commit() is synchronous,
   * getStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Receivers learn which failure happened from the STATUS extra. A null filename or id leaves
   * that extra out, so receivers must check whether it is present.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME",
        filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, a file save in progress is left to finish rather than cancelled.
    // Loads and expansions are still stopped.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() ||
        playlistFile.isSaving())) {
      playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
    }
    if (playlistExpander != null &&
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here on the main thread because onHandleIntent would only see it after the
    // current job ends.
    if (intent != null &&
        "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.CANCEL"
            .equals(intent.getAction())) {
      cancelled = true;
      //cancel loading/saving and expansion
      if (playlistFile != null) {
        playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued through super, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.LOAD"
          .equals(action)) {
        // The status is persisted before the read starts, so isLoadingOrExpanding reports true
        // during it.
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME");
        // Defaults to one day.
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.lorridor.muzuc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename fails at once, without creating a PlaylistFile.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel from any of the three sources overrides the load result, so a playlist read
          // just before a cancel is reported as CANCELLED_LOADING.
          if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
              playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // broadcastPlaylist also stores the playlist as currentPlaylist.
            broadcastPlaylist(playlist, filename);
          } else {
            // The STATUS extra carries the status loadPlaylist() left: NOT_FOUND, STALE or
            // ERROR_LOADING, or still LOADING if the file reported cancelled.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.STATUS",
                status.name());
            broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME",
                filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.EXPAND"
          .equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so a concurrent setCurrentPlaylist cannot swap the
        // playlist in the middle of the expansion.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // An absent resource id extra defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(
              "com.lorridor.muzuc.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(
              "com.lorridor.muzuc.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(
              "com.lorridor.muzuc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra(
              "com.lorridor.muzuc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename =
              intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off even when the flag is true. For example, FILENAME
          // "" with SAVE_AFTER_EXPANDING true gives false.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
              "com.lorridor.muzuc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;

          // A cancel that arrived before this job started ends it before any expander is created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            //expand playlist
            final Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before addTracks runs, so a CANCEL arriving
              // during addTracks can reach it.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions =
                    resources.getStringArray(descriptionsResId);
                final String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                // Copies the source playlist's metadata so the expanded playlist keeps it.
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.date = playlist.date;
                expandedPlaylist =
                    playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation during addTracks() discards the result, even when build() returned one.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Order on success: AudioService is notified, currentPlaylist is replaced, the id is
            // broadcast, and then the optional save runs. A save replaces EXPANDED with SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            //hand the playlist to the AudioService
            AudioService.onPlaylistExpanded(expandedPlaylist);
            //broadcast the expanded playlist
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Later SAVE intents write the expanded playlist, not the one that was loaded.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(
                  "com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              //save the expanded playlist
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There is no current playlist to expand, so no id can be reported.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.SAVE"
          .equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The filename may be null or empty, and savePlaylist turns either into ERROR_SAVING.
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME"));
      } else if ("com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.CANCEL"
          .equals(action)) {
        //logic is part of onStartCommand()
      }
    }
  }

  /**
   * Stores the playlist as currentPlaylist before broadcasting, so receivers can fetch it through
   * getCurrentPlaylist.
   */
  private void broadcastPlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(
          "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME",
          filename);
      broadcastIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID",
          playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Success returns early, so the error tail runs only on failure. That covers a null playlist, a
   * null or empty filename, or an IOException. A null filename is left out of the error broadcast.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy and CANCEL can reach the save.
      playlistFile = new Playlist.PlaylistFile(playlistToSave);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Returns the playlist only when it is fresh. Otherwise it returns null and leaves the reason in
   * status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before the read, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // Returns null with status still LOADING when cancelled, ERROR_LOADING when failed.
        if (playlistFile.isCancelled() || playlistFile.isFailed()) {
          if (playlistFile.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        long lastModified = playlistFile.timestamp;
        long age = now - lastModified;
        // A maxAge of 0 or less skips this check. With the one-day default, a file two days old
        // has age 172800000 > 86400000 and is STALE. A future timestamp gives a negative age and
        // is also STALE.
        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, before the caller checks for cancellation or
        // broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the last persisted
   * status, even after the service has stopped.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status =
          PlaylistStatus.valueOf(prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Sets the max age to 0, so loads started through this intent skip the freshness check and never
   * report STALE.
   */
  static Intent loadIntent(Context context, String filename) {
    final Intent loadIntent = new Intent(
        "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.action.LOAD",
        null, context, Audioplayer_1581154757_00bea22a80_PlaylistManager.class);
    loadIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return loadIntent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns a common prefix for PlaylistManager intent actions and broadcasts.
   *
   * @return PlaylistManager intent action or broadcast prefix
   */
  public static String getActionPrefix() {
    // Shared start of every action and broadcast string this service uses, so receivers can match
    // on it.
    return "com.lorridor.muzuc.Audioplayer_1581154757_00bea22a80.PlaylistManager.";
  }

  /**
   * Reads the persisted status, not the in-memory field, so it works without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
