/*
 * Loads, expands and saves playlists on the single background worker that IntentService provides,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any component holding a ContextWrapper. Results go out as local broadcasts, and successful
 * loads and expansions are also handed to AudioService. The current playlist lives in a static
 * field, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setLoadedPlaylist left there.
 * CANCEL is taken on the main thread in onStartCommand, which flags the running worker through the
 * shared volatile fields.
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

public class PlaylistManager extends IntentService
{

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent on the main thread and read by the worker thread, hence
     * volatile; nothing shown clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker when work starts and read on the main thread by onStartCommand and
     * onDestroy to cancel it, so both references are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status;

    public PlaylistManager()
    {
        // The string passed to super names the worker thread that IntentService creates.
        super("Audioplayer_1581154918_06a30836ef_PlaylistManager");
        loader = null;
        expander = null;
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        Intent intent = new Intent("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key was never written; otherwise the stored enum name is turned
        // back into a constant by valueOf.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        // Ends with a dot, and every action and broadcast string used here starts with it.
        return "com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist1)
    {
        loadedPlaylist = playlist1;
    }

    /**
     * Returns null on any failure, cancellation or stale file. The status is set to STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, but not when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist1 = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // Age of the file at the start of the load, for example 10,000 minus a
                    // timestamp of 4,000 gives 6,000, which is stale under a maximum of 5,000; a
                    // timestamp of 12,000 gives -2,000 and is also stale.
                    long l2 = l1 - loader.timestamp;
                    // A positive maximum age rejects files older than it or dated in the future
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist1;
                    }
                    // The status is set to FRESH and AudioService is told before onHandleIntent
                    // stores the playlist and broadcasts it.
                    playlist1 = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist1);
                } else
                if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load leaves the status at LOADING and returns null; onHandleIntent
                // then turns that into CANCELLED_LOADING.
                return playlist1;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths record their status here and return null below, so the caller
            // sends PLAYLIST_NOT_LOADED.
            setStatus(playliststatus);
        }
        return playlist1;
    }

    private void savePlaylist(Playlist playlist1, String s)
    {
        // A null or empty playlist or filename fails at once with ERROR_SAVING, and the error
        // broadcast carries the filename only if it is not null.
        if(playlist1 == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and CANCEL now see the save rather than an
            // earlier load.
            loader = new Playlist.PlaylistFile(playlist1);
            if(loader != null)
            {
                try
                {
                    loader.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(s);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The field is updated first, so a broadcast sent right after this call carries the new
        // status even when the preference write fails.
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers set an error status such as ERROR_SAVING or
        // CANCELLED_LOADING before calling this.
        intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(s, playliststatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if(getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * True for LOADING or EXPANDING as last persisted; a status left over from a stopped process
     * reads the same way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the broadcast manager is
        // ready for every send in onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a loader still loading or saving under
        // another status is told to cancel.
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isLoading() || loader.isSaving())
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String s = intent.getAction();
        if("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.LOAD".equals(s))
        {
            // Persisted first so other components see LOADING even before the filename is checked.
            setStatus(PlaylistStatus.LOADING);
            String s1 = intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long l = intent.getLongExtra("com.lorridor.muzuc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails without touching the file system.
            if(s1 == null || "".equals(s1))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s1, null);
            } else
            {
                Playlist playlist3 = loadPlaylist(s1, l);
                // Cancellation is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                } else
                if(playlist3 == null)
                {
                    // The status extra tells receivers why, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent intent3 = new Intent();
                    intent3.setAction("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    intent3.putExtra("com.lorridor.muzuc.PlaylistManager.extra.STATUS", status.name());
                    intent3.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", s1);
                    broadcastManager.sendBroadcast(intent3);
                } else
                {
                    if(playlist3 != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so a receiver
                        // calling getLoadedPlaylist gets the new one.
                        loadedPlaylist = playlist3;
                        intent2.putExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME", s1);
                        intent2.putExtra("com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
        } else
        if("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if(playlist != null)
            {
                String s4 = playlist.id;
                // Each resource id defaults to 0 when the extra is absent, and getStringArray
                // rejects 0 with Resources.NotFoundException.
                int i = intent.getIntExtra("com.lorridor.muzuc.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.lorridor.muzuc.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.lorridor.muzuc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int l1 = intent.getIntExtra("com.lorridor.muzuc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s6 = intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME");
                // A null filename is not empty, so the save flag is still read; savePlaylist then
                // fails it with ERROR_SAVING.
                boolean flag = "".equals(s6);
                boolean flag1 = false;
                if(!flag)
                    flag1 = intent.getBooleanExtra("com.lorridor.muzuc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist2 = null;
                // A CANCEL that arrived earlier stops the expansion before any resources are read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null)
                        {
                            // The four arrays are passed in this order to addTracks, so the extras
                            // must name arrays that line up entry by entry.
                            String s7[] = resources.getStringArray(i);
                            String as[] = resources.getStringArray(j);
                            String as1[] = resources.getStringArray(k);
                            String as2[] = resources.getStringArray(l1);
                            Playlist.PlaylistExpander playlistexpander = expander;
                            playlistexpander.description = playlist.description;
                            playlistexpander.imageUrl = playlist.imageUrl;
                            playlistexpander.author = playlist.author;
                            playlistexpander.date = playlist.date;
                            playlist2 = playlistexpander.addTracks(s7, as, as1, as2).build();
                        }
                    }
                }
                // A cancel that lands while addTracks or build runs is reported as
                // CANCELLED_EXPANDING with the playlist id taken before expansion.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s4);
                } else
                if(playlist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; loadedPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(playlist2);
                    if(playlist2 != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist2;
                        intent1.putExtra("com.lorridor.muzuc.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Saving runs only after the expanded playlist has been stored and broadcast,
                    // so a save failure does not undo the expansion.
                    if(flag1)
                        savePlaylist(playlist2, s6);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s4);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.SAVE".equals(s))
        {
            // Saves the static playlist, whichever of load, expand or setLoadedPlaylist produced
            // it; a null playlist or filename becomes ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.lorridor.muzuc.PlaylistManager.extra.FILENAME"));
        } else
        // Cancelling is handled in onStartCommand
        if("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.CANCEL".equals(s));
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Runs on the main thread while the worker may still be busy, so cancelling here can reach
        // a load or expansion already in progress.
        if(intent != null && "com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            if(expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
            // expander.
            stopSelf();
        }
        // Calling super still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, i, j);
    }
}
