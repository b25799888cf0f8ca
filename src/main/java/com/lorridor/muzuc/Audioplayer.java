/*
 * Lists the playlist's tracks in a two-column list and drives two background flows from it. On
 * creation it listens for PlaylistManager's loaded, not-loaded and expanded broadcasts, asks for
 * playlist.json, and both starts and binds AudioCacheService. A missing playlist is built from
 * resources and sent back to PlaylistManager to expand and save; the other broadcasts copy the
 * loaded tracks into the list. A long press shows progress dialog 3, fetches the track on a new
 * thread, and then posts to the UI thread either the tag dialog 2 or a failure task. The track
 * fields are state shared by those posted tasks, and fillTrackInfoView copies them into dialog 2's
 * view.
 */
package com.lorridor.muzuc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the playlist's tracks. A tap downloads a track to the audio cache,
 * a long press shows its tags (dialog 2) after fetching it (dialog 3 meanwhile).
 */
public class Audioplayer extends Activity {

    /**
     * Used both to request the load and as the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Passed to the cache service's setCurrent once the binding is made.
     */
    static final String CACHE_FILENAME = "playlist_cache.json";
    /**
     * Prefix for the extra keys of the expand request.
     */
    private static final String EXTRA = "com.lorridor.muzuc.PlaylistManager.extra.";

    String errorMessage;
    /**
     * The track fields are what dialog 2 displays; clearTrackFields sets each to an empty string.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Set to true by the tasks just before they show dialog 2.
     */
    boolean editingTrackInfo;
    /**
     * Non-null only while a dialog 2 built by onCreateDialog is current, so fillTrackInfoView
     * knows whether there is a view to write to.
     */
    private View trackInfoView;
    /**
     * Backing list of the adapter, replaced as a whole on each loaded or expanded broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the binding completes and again after a disconnect; taps check it before
     * downloading.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because every action carries PlaylistManager's prefix.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: build the playlist this app ships and save it
                PlaylistManager.setLoadedPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                // The expand request names the array resources for files, titles, descriptions and
                // track types, and asks for the result to be saved to PLAYLIST_FILENAME.
                startService(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audioplayer.this, PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Cleared before the copy so that the list holds exactly the loaded playlist's
                // tracks, with no rows left from an earlier load.
                tracks.clear();
                tracks.addAll(PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast so that the service object can be called directly.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrent(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is null, taps do nothing until the service is bound again.
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        // The receiver is registered before the load request below, so that a quick result
        // broadcast still finds it.
        IntentFilter filter = new IntentFilter(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // One intent is used to start and to bind, so the service keeps running as a started
        // service even after this activity unbinds.
        Intent cacheIntent = new Intent("com.example.muzuc.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes the field values current when it is built; after that it is reused until
        // resetTrackInfoDialog removes it.
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            fillTrackInfoView(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // Indeterminate, since the fetch reports no progress here; the posted tasks remove it.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // Fetches the track in the background to read its tags
    private void showTrackInfo(final AudioItem item) {
        // Shown first, so that both the blank path and the download path have a dialog 3 to
        // remove.
        showDialog(3);
        // With no URL there is nothing to fetch, so dialog 2 is shown with blank tags.
        if (item.url == null || item.url.length() == 0) {
            runOnUiThread(new ShowBlankTrackInfoTask(this, item));
            return;
        }
        // The track is fetched to a fixed file in the app's cache directory.
        final Downloader downloader = new Downloader(item.url, new File(getCacheDir(), "track_info").getPath(),
                "audio/*", null, new TrackDownloadListener(this, item));
        // download() is run on a new thread rather than on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.download();
            }
        }).start();
    }

    // The track-info download finished: read the tags of the fetched file
    static void onTrackDownloaded(final Audioplayer activity, final AudioItem item, DownloadResult result) {
        // This can run off the UI thread, so every UI change below is posted with runOnUiThread.
        if (result.isSuccessful()) {
            File file = new File(result.path);
            try {
                final TrackInfo info = TrackInfo.read(file);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ShowTrackInfoCallback(activity, item).onTrackInfo(info);
                    }
                });
                // The finally block still runs before this return, so the fetched file is deleted
                // once its tags are read.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                file.delete();
            }
        }
        // Reached when the download did not succeed or when reading the tags threw.
        activity.runOnUiThread(new TrackInfoFailureTask(activity));
    }

    // Puts the track fields into dialog 2, when it is there
    static void fillTrackInfoView(Audioplayer activity) {
        // When the view is null, the values stay only in the fields until dialog 2 is next built.
        View view = activity.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_title)).setText(activity.trackTitle);
            ((TextView) view.findViewById(R.id.track_artist)).setText(activity.trackArtist);
            ((TextView) view.findViewById(R.id.track_album)).setText(activity.trackAlbum);
            ((TextView) view.findViewById(R.id.track_year)).setText(activity.trackYear);
            ((TextView) view.findViewById(R.id.track_comment)).setText(activity.trackComment);
            ((TextView) view.findViewById(R.id.track_url)).setText(activity.trackUrl);
        }
    }

    // Clears the track fields
    static void clearTrackFields(Audioplayer activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = "";
    }

    // Drops dialog 2, so that the next showDialog(2) builds it from the fields
    static void resetTrackInfoDialog(Audioplayer activity) {
        // Removing the dialog makes the next showDialog(2) call onCreateDialog again; nulling the
        // view stops fillTrackInfoView from writing into the removed one.
        activity.removeDialog(2);
        activity.trackInfoView = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set again on every bind, so a recycled row always acts on the item
            // it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cacheService != null) {
                        cacheService.downloadDefault(item.url);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so it does not also trigger the
                    // download tap.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
