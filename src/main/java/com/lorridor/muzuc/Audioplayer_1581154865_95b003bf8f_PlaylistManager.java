/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can poll
 * it through readStatus and the is helpers. Results are sent as local broadcasts. CANCEL is caught
 * in onStartCommand on the main thread and reaches the running job through volatile fields. The
 * static current playlist links the jobs: LOAD and EXPAND set it, and EXPAND and SAVE read it.
 */
package com.lorridor.muzuc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581154865_95b003bf8f_PlaylistManager extends IntentService {
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.lorridor.muzuc.PlaylistManager.extra.";

	/**
	 * Written from the main thread by a CANCEL intent and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the latest load or save so that onStartCommand and onDestroy can
	 * stop it from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; inside this class it is set only when a
	 * load or an expand is broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions and broadcasts share this prefix. With the final dot dropped, it also names the
	 * preferences file that saveStatus and readStatus use.
	 */
	public static String getActionPrefix() {
		return "com.lorridor.muzuc." + "Audioplayer_1581154865_95b003bf8f" + ".PlaylistManager.";
	}
	public Audioplayer_1581154865_95b003bf8f_PlaylistManager() {
		super("Audioplayer_1581154865_95b003bf8f_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a CANCEL that arrives during the load discards any
				// result and is reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist here means stale, missing or failed; the not-loaded broadcast
				// tells which through the status that loadPlaylist set.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else
					broadcastPlaylistNotLoaded(filename);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already made current by an earlier LOAD or EXPAND in
				// this process; without one it fails with neither filename nor id.
				final Playlist original = getCurrentPlaylist();
				String originalPlaylistId = null;
				if (original != null)
					originalPlaylistId = original.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Callers must supply all four array IDs; a missing one falls back to 0, which is
				// not a resource ID.
				int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The save needs both the flag and a non-empty filename. A null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX
						+ "SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				// A CANCEL that arrived before this job started stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the original's id and title and then takes its
						// author, description, date and image.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.author = original.author;
							expander.description = original.description;
							expander.date = original.date;
							expander.imageUrl = original.imageUrl;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked again after build, since a CANCEL can arrive while tracks are added; the
				// built playlist is then dropped.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expanded != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which only becomes current inside
					// broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					// The save runs after the broadcast, so receivers learn of the expansion
					// before the file is written.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; with none, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				final Playlist original = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(original, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is recent
	 * enough. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the age.
				long date = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; the cancel check in onHandleIntent reports
				// it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = date - loader.timestamp;
					// A maxAge of 0 or less turns the check off. Example: with a maxAge of one
					// day, 86,400,000 ms, a file stamped two days ago gives an age of 172,800,000,
					// which is larger, so the result is STALE. A stamp in the future gives a
					// negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The new file object is kept in loader, so CANCEL and onDestroy can reach a save as well.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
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

	/**
	 * commit writes synchronously, so a readStatus call from elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast, so receivers that call
		// getCurrentPlaylist get the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The filename and id are added only when known; the status name tells receivers which step
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the file write is left to finish; otherwise a load or save still
		// running is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a load started from this intent never ends
	 * as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audioplayer_1581154865_95b003bf8f_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN if none has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1581154865_95b003bf8f_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
