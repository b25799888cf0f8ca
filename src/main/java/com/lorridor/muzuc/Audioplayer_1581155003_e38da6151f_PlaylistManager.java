/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome
 * through local broadcasts and storing progress as a status name in private shared preferences,
 * where the static helpers read it. A load reads a file through Playlist.PlaylistFile, rejects it
 * when it is older than a maximum age, and publishes it as the static current playlist. An expand
 * builds a new playlist from string-array resources with Playlist.PlaylistExpander and may then
 * save it; a save writes the current playlist to a named file. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets flags on the objects the worker thread is using,
 * so those fields are volatile.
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

public class Audioplayer_1581155003_e38da6151f_PlaylistManager extends IntentService {
   /**
    * Last status passed to setStatus; broadcastError copies it into the STATUS extra, and
    * onDestroy reads it to leave a save running.
    */
   private volatile PlaylistStatus status;
   /**
    * Handler of the most recent load or save, replaced on each one so a CANCEL or onDestroy can
    * set its stop mode from the main thread.
    */
   private volatile Playlist.PlaylistFile fileHandler;
   /**
    * Expander of the most recent expand; it stays here after the expand ends, so later
    * cancellation checks still see it.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set from the main thread by a CANCEL intent; the worker checks it after a load and before
    * building an expansion.
    */
   private volatile boolean cancelRequested;
   /**
    * Obtained in onCreate, so every broadcast below depends on the service having been created.
    */
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so it outlives the service instance; a successful load or expand replaces it, and
    * EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;

   /**
    * Reads the status the service last stored, from any component, and returns UNKNOWN when no
    * STATUS key exists yet; valueOf throws if the stored string is not a PlaylistStatus name,
    * which storeStatus avoids by writing name().
    */
   static PlaylistStatus getStatus(ContextWrapper companyWrapper) {
      PlaylistStatus manager = PlaylistStatus.UNKNOWN;
      SharedPreferences mimeType = companyWrapper.getSharedPreferences(
         "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager", Context.MODE_PRIVATE);
      return mimeType != null && mimeType.contains("STATUS") ? PlaylistStatus
         .valueOf(mimeType.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
         : manager;
   }

   /**
    * Shared start of the action and broadcast names matched below, for example this prefix plus
    * "action.LOAD".
    */
   public static String getActionPrefix() {
      return "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper companyWrapper) {
      return getStatus(companyWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * True only while the stored status is LOADING or EXPANDING; any finished, failed or cancelled
    * run stores another status, so this turns false.
    */
   static boolean isLoadingOrExpanding(ContextWrapper companyWrapper) {
      PlaylistStatus manager = getStatus(companyWrapper);
      return manager == PlaylistStatus.LOADING || manager == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper companyWrapper) {
      PlaylistStatus manager = getStatus(companyWrapper);
      return manager == PlaylistStatus.SAVING || manager == PlaylistStatus.EXPANDING;
   }

   /**
    * A MAX_AGE of 0 turns off the age check in loadPlaylist, because that check needs maxAge > 0;
    * an intent built without the extra gets a one-day limit instead.
    */
   static Intent createLoadIntent(Context companyWrapper, String manager) {
      Intent mimeType = new Intent("com.lorridor.muzuc."
                                                 + "Audioplayer_1581155003_e38da6151f.PlaylistManager."
                                                 + "action.LOAD", null,
         companyWrapper, Audioplayer_1581155003_e38da6151f_PlaylistManager.class);
      mimeType.putExtra("com.lorridor.muzuc."
                                      + "PlaylistManager.extra.FILENAME", manager);
      mimeType.putExtra("com.lorridor.muzuc."
                                      + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
      return mimeType;
   }

   /**
    * The stored preference keeps whatever an earlier instance wrote until this instance calls
    * setStatus.
    */
   public Audioplayer_1581155003_e38da6151f_PlaylistManager() {
      super("Audioplayer_1581155003_e38da6151f_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist manager) {
      currentPlaylist = manager;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish. Only a load or save under way is told to cancel.
      if (this.status != PlaylistStatus.SAVING && this.fileHandler != null && (this.fileHandler
         .isLoading() || this.fileHandler.isSaving())) {
         this.fileHandler.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
      }

      // Only a pending or running expander is cancelled; a finished one is left as is.
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent manager, int file, int companyWrapper) {
      if (manager != null) {
         String newer = manager.getAction();
         if ("com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.action.CANCEL"
            .equals(newer)) {
            this.cancelRequested = true;
            if (this.fileHandler != null) {
               this.fileHandler.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }

            if (this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(manager, file, companyWrapper);
   }

   @Override
   protected void onHandleIntent(Intent manager) {
      if (manager != null) {
         String action = manager.getAction();
         Playlist loaded;

         long maxAge;
         if ("com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.action.LOAD"
            .equals(action)) {
            // Stored before reading extras so isLoadingOrExpanding reports true for the whole
            // load.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = manager
               .getStringExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.FILENAME");
            maxAge = manager.getLongExtra("com.lorridor.muzuc."
                                                   + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               loaded = this.loadPlaylist(filename, maxAge);
               // Cancellation is tested before the null check because a cancelled load also
               // returns null; receivers then get an ERROR with status CANCELLED_LOADING instead
               // of PLAYLIST_NOT_LOADED.
               if (this.cancelRequested || this.fileHandler != null && this.fileHandler.isCancelled() || this
                  .expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else if (loaded == null) {
                  Intent newMimeType1 = new Intent();
                  newMimeType1.setAction(
                     "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  newMimeType1.addCategory(Intent.CATEGORY_DEFAULT);
                  newMimeType1
                     .putExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.STATUS", this.status.name());
                  newMimeType1
                     .putExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.FILENAME", filename);
                  this.broadcaster.sendBroadcast(newMimeType1);
               } else if (loaded != null) {
                  Intent newMimeType2 = new Intent();
                  newMimeType2.setAction(
                     "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  newMimeType2.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast so a receiver calling getCurrentPlaylist sees the new
                  // playlist.
                  currentPlaylist = loaded;
                  newMimeType2
                     .putExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.FILENAME", filename);
                  newMimeType2
                     .putExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                  this.broadcaster.sendBroadcast(newMimeType2);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.action.EXPAND"
            .equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // With nothing loaded there is nothing to expand; the error carries neither a filename
            // nor a playlist id.
            if (playlist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               String newCreateUrl = playlist.id;
               // Each resource id defaults to 0, which names no resource, so getStringArray cannot
               // return an array for a missing id; callers supply all four ids.
               int newFiles = manager.getIntExtra("com.lorridor.muzuc."
                                                                  + "PlaylistManager.extra.FILES_RES_ID", 0);
               int newTitles = manager
                  .getIntExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.TITLES_RES_ID", 0);
               int newDescriptions = manager
                  .getIntExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int newStatus = manager
                  .getIntExtra("com.lorridor.muzuc."
                                         + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String newCreatedAt = manager
                  .getStringExtra("com.lorridor.muzuc."
                                             + "PlaylistManager.extra.FILENAME");
               // A missing FILENAME gives null, which passes this check, so savePlaylist then
               // rejects it with ERROR_SAVING; an empty FILENAME turns saving off entirely.
               boolean newDocument = !"".equals(newCreatedAt) && manager.getBooleanExtra(
                  "com.lorridor.muzuc."
                                     + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded;
               // Returns before building, so no PLAYLIST_EXPANDED broadcast or save follows the
               // cancellation.
               if (this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  expanded = null;
                  return;
               } else {
                  if (playlist != null) {
                     Resources newMinorVersion = this.getResources();
                     if (newMinorVersion != null) {
                        // A new expander per expand, kept in the field so a CANCEL can reach it
                        // while addTracks and build run; the current playlist's metadata is copied
                        // onto it and the four resource arrays become its tracks.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                           String[] newMajorVersion = newMinorVersion.getStringArray(newFiles);
                           String[] newMinorVersion1 = newMinorVersion.getStringArray(newTitles);
                           String[] newMicroVersion = newMinorVersion
                              .getStringArray(newDescriptions);
                           String[] newBuild = newMinorVersion.getStringArray(newStatus);
                           Playlist.PlaylistExpander currentExpander = this.expander;
                           currentExpander.description = playlist.description;
                           currentExpander.imageUrl = playlist.imageUrl;
                           currentExpander.author = playlist.author;
                           currentExpander.date = playlist.date;
                           expanded = currentExpander
                              .addTracks(newMajorVersion, newMinorVersion1, newMicroVersion, newBuild)
                              .build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               }

               // A cancelled expander wins over any playlist it built, so a partial result is
               // never published.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, newCreateUrl);
               } else if (expanded != null) {
                  // AudioService is told before the broadcast, and the expanded playlist replaces
                  // the current one.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if (expanded != null) {
                     Intent newCreate = new Intent();
                     newCreate.setAction(
                        "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     newCreate.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     newCreate.putExtra("com.lorridor.muzuc."
                                                  + "PlaylistManager.extra.PLAYLIST_ID",
                        expanded.id);
                     this.broadcaster.sendBroadcast(newCreate);
                  }

                  // The save runs after the broadcast, so the status then moves through SAVING to
                  // SAVED or ERROR_SAVING and a PLAYLIST_SAVED broadcast follows the
                  // PLAYLIST_EXPANDED one.
                  if (newDocument) {
                     this.savePlaylist(expanded, newCreatedAt);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, newCreateUrl);
               }
            }
         } else if ("com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.action.SAVE"
            .equals(action)) {
            // savePlaylist sets SAVING again after its checks; a null current playlist or missing
            // filename ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist,
               manager.getStringExtra("com.lorridor.muzuc."
                                                   + "PlaylistManager.extra.FILENAME"));
         } else if ("com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.action.CANCEL"
            .equals(action)) {
            // Cancellation is handled in onStartCommand.
            ;
         }
      }

   }

   /**
    * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
    * and leaves the reason in the status for onHandleIntent to report.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      this.fileHandler = new Playlist.PlaylistFile();
      if (this.fileHandler != null) {
         try {
            // The clock is read before load, so time spent loading does not count toward the
            // file's age.
            long e = System.currentTimeMillis();
            this.fileHandler.load(this, filename);
            if (this.fileHandler.isCancelled() || this.fileHandler.isFailed()) {
               // A cancelled load that did not fail keeps status LOADING here; onHandleIntent then
               // reports it as CANCELLED_LOADING.
               if (this.fileHandler.isFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return result;
            }

            // Age of the file at the time loading began; for example a timestamp of 10:00 read at
            // 10:30 gives 30 minutes, within a one-day limit, while a timestamp later than the
            // clock gives a negative age and counts as STALE.
            long documentElement = e - this.fileHandler.timestamp;
            if (maxAge > 0 && (documentElement < 0 || documentElement > maxAge)) {
               this.setStatus(PlaylistStatus.STALE);
               return result;
            }

            // getPlaylist only runs after the age check passes, so a stale file never gives a playlist.
            result = this.fileHandler.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Writes the playlist to the named file and reports SAVED or ERROR_SAVING through a broadcast;
    * a null playlist or a null or empty filename fails before any file work.
    */
   private void savePlaylist(Playlist manager, String file) {
      if (manager == null || file == null || "".equals(file)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(file, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Stored in the field so a CANCEL can reach it, while onDestroy leaves it alone because the
      // status is SAVING.
      this.fileHandler = new Playlist.PlaylistFile(manager);
      if (this.fileHandler == null) {
         return;
      } else {
         try {
            this.fileHandler.save(this, file);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(file);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(file, null);
         }

      }
   }

   /**
    * The first argument is a filename and the second a playlist id; each becomes an extra only
    * when non-null, and STATUS comes from the field, so setStatus must run before this call.
    */
   private void broadcastError(String id, String manager) {
      Intent mimeType = new Intent();
      mimeType.setAction(
         "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.broadcast.ERROR");
      mimeType.addCategory(Intent.CATEGORY_DEFAULT);
      mimeType.putExtra("com.lorridor.muzuc."
                                  + "PlaylistManager.extra.STATUS", this.status.name());
      if (id != null) {
         mimeType.putExtra("com.lorridor.muzuc."
                                     + "PlaylistManager.extra.FILENAME", id);
      }

      if (manager != null) {
         mimeType.putExtra("com.lorridor.muzuc."
                                     + "PlaylistManager.extra.PLAYLIST_ID", manager);
      }

      this.broadcaster.sendBroadcast(mimeType);
   }

   private void broadcastPlaylistSaved(String manager) {
      Intent mimeType = new Intent();
      mimeType.setAction(
         "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      mimeType.addCategory(Intent.CATEGORY_DEFAULT);
      mimeType.putExtra("com.lorridor.muzuc."
                                  + "PlaylistManager.extra.FILENAME", manager);
      this.broadcaster.sendBroadcast(mimeType);
   }

   /**
    * Updates the field and the stored preference together, so getStatus in other components
    * matches what this service's broadcasts report.
    */
   private void setStatus(PlaylistStatus manager) {
      this.status = manager;
      this.storeStatus("STATUS", manager);
   }

   private void storeStatus(String manager, PlaylistStatus file) {
      SharedPreferences manager1 = this.getSharedPreferences(
         "com.lorridor.muzuc.Audioplayer_1581155003_e38da6151f.PlaylistManager", Context.MODE_PRIVATE);
      if (manager1 != null) {
         SharedPreferences.Editor editor = manager1.edit();
         if (editor != null) {
            editor.putString(manager, file.name());
            // commit writes synchronously on the worker thread, so the new status is stored before
            // the broadcast that usually follows.
            editor.commit();
         }
      }

   }
}
