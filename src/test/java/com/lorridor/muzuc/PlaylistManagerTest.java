/*
 * Tests the PlaylistManager service, and several other manager classes, purely through intents and
 * broadcasts. run starts every intent given, runs the services, and returns the last broadcast the
 * host recorded. assertBroadcast checks that broadcast's action, getActionPrefix plus "broadcast."
 * plus a name, and its STATUS extra. Actions are named getActionPrefix plus "action." plus a name,
 * and extras are keyed EXTRA plus a name. The loaded playlist is static state that tests set and
 * read through setLoadedPlaylist and getLoadedPlaylist, and the status checks read a STATUS string
 * kept in shared preferences.
 */
package com.lorridor.muzuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is used for every manager class tested below, not just PlaylistManager.
     */
    private static final String EXTRA = "com.lorridor.muzuc.PlaylistManager.extra.";

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        // The intent names its target class explicitly. name is one of LOAD, EXPAND, SAVE or
        // CANCEL.
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null, host.app, PlaylistManager.class);
    }

    /** Starts the intents as Android does and returns the last broadcast. */
    private Intent run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            // Every intent is queued before any service runs, so an earlier intent such as CANCEL
            // is handled before a later LOAD.
            host.app.startService(intent);
        }
        host.runServices();
        // Only the last broadcast is returned. Earlier ones stay in host.broadcasts, and if
        // nothing was broadcast get(-1) throws.
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private static void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertEquals(PlaylistManager.getActionPrefix() + "broadcast." + name, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private void save(String filename) throws Exception {
        Playlist playlist = new Playlist("list", "List");
        playlist.author = "Someone";
        playlist.tracks.add(new AudioItem("http://127.0.0.1/1.mp3", "One", "First", "mp3"));
        playlist.tracks.add(new AudioItem("http://127.0.0.1/2.mp3", "Two", "Second", "mp3"));
        // Author and two distinct tracks give the load test fields to compare after reading the
        // file back.
        new Playlist.PlaylistFile(playlist).save(host.app, filename);
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        save("list.json");

        Intent broadcast = run(PlaylistManager.createLoadIntent(host.app, "list.json"));

        assertEquals(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED", broadcast.getAction());
        assertEquals("list", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Someone", loaded.author);
        assertEquals("Two", loaded.tracks.get(1).title);
        assertEquals("http://127.0.0.1/2.mp3", loaded.tracks.get(1).url);
        // A load by itself leaves the status at FRESH, whereas a first app start ends at SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        save("old.json");
        // Makes old.json at least 5 ms old, older than the 1 ms MAX_AGE_MILLISECS below, so that
        // load reports STALE.
        Thread.sleep(5);
        try (FileOutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }

        // Four failures in turn: a stale file, a missing file and unreadable contents each give
        // PLAYLIST_NOT_LOADED with their own status, while an empty filename gives an ERROR
        // broadcast. None of them leaves a playlist loaded.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
                run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(PlaylistManager.createLoadIntent(host.app, "none.json")));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(PlaylistManager.createLoadIntent(host.app, "broken.json")));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(PlaylistManager.createLoadIntent(host.app, "")));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandAddsTheShippedTracksAndSaves() throws Exception {
        Playlist playlist = new Playlist("shipped", "Shipped");
        playlist.imageUrl = "cover.png";
        // Expanding works on the loaded playlist, and the saved result keeps its id and imageUrl.
        PlaylistManager.setLoadedPlaylist(playlist);

        // The four resource arrays are read together to build the tracks. SAVE_AFTER_EXPANDING
        // with FILENAME makes the manager also save to shipped.json, which adds a second
        // broadcast.
        run(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "shipped.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The order matters: the playlist is expanded before it is saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "shipped.json");
        Playlist saved = file.getPlaylist(host.app);
        assertEquals("shipped", saved.id);
        assertEquals("cover.png", saved.imageUrl);
        assertEquals(3, saved.tracks.size());
        assertEquals("Noon", saved.tracks.get(1).title);
        assertEquals("The second track", saved.tracks.get(1).description);
        assertEquals("mp3", saved.tracks.get(1).trackType);
        // The loaded playlist also ends up holding the three tracks, not just the saved file.
        assertEquals(3, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void everyManagerHandsOnTheExpandedPlaylistAndReportsACancelOnce() throws Exception {
        // Seven manager classes. Each is driven by its own action prefix, and all share the EXTRA
        // keys and resource arrays.
        Class<?>[] managers = {PlaylistManager.class, AudioplayerPlaylistManager.class,
                Audioplayer_1581154757_00bea22a80_PlaylistManager.class, Audioplayer_1581154865_95b003bf8f_PlaylistManager.class,
                Audioplayer_1581155003_e38da6151f_PlaylistManager.class, Audioplayer_1581155114_88a04290a2_PlaylistManager.class,
                Audioplayer_1581155165_b72180f1c5_PlaylistManager.class};
        for (Class<?> manager : managers) {
            String prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
            // PlaylistManager keeps its playlist in loadedPlaylist, and every other class here
            // keeps it in currentPlaylist.
            String current = manager == PlaylistManager.class ? "loadedPlaylist" : "currentPlaylist";
            final List<Intent> errors = new ArrayList<Intent>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            // LocalBroadcastManager only delivers when every category of the intent is in the
            // filter. So the ERROR broadcasts, which carry the default category, would be missed
            // without this line.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent);
                }
            }, filter);
            Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);

            // The static playlist must be set before EXPAND. The expanded result is then looked up
            // in AudioService's static playlist, where 3 tracks are expected.
            ReflectionHelpers.setStaticField(manager, current, new Playlist("shipped", "Shipped"));
            host.app.startService(expand);
            host.runServices();
            assertEquals(manager.getName(), 3, ((Playlist) ReflectionHelpers.getStaticField(AudioService.class, "playlist")).tracks.size());

            // CANCEL is queued before the second EXPAND, which must produce exactly one ERROR with
            // CANCELLED_EXPANDING. The count of 1 also shows that the first EXPAND raised no
            // error.
            host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
            host.app.startService(expand);
            host.runServices();
            assertEquals(manager.getName(), 1, errors.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandWithNothingLoadedIsAnError() throws Exception {
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(action("EXPAND")));
    }

    @Test
    public void saveWritesTheLoadedPlaylistWhenNamed() throws Exception {
        PlaylistManager.setLoadedPlaylist(new Playlist("kept", "Kept"));

        // SAVE without FILENAME fails with ERROR_SAVING, and the same request with a name then
        // succeeds.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(action("SAVE")));
        Intent saved = run(action("SAVE").putExtra(EXTRA + "FILENAME", "kept.json"));

        assertEquals(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
        assertTrue(host.app.getFileStreamPath("kept.json").exists());
    }

    @Test
    public void cancelStopsTheLoadItMeets() throws Exception {
        save("list.json");

        // CANCEL is handled first and stops the LOAD queued after it, so nothing is loaded.
        Intent broadcast = run(action("CANCEL"), PlaylistManager.createLoadIntent(host.app, "list.json"));

        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, broadcast);
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With nothing stored the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(host.app));
        String[] stored = {"EXPANDING", "LOADING", "SAVING"};
        // Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for one stored
        // status. For example, LOADING gives false, true, false, and EXPANDING makes all three
        // true.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
        for (int i = 0; i < stored.length; i++) {
            // The status is written straight into the preferences file under this name, which the
            // status checks read.
            host.app.getSharedPreferences("com.lorridor.muzuc.Audioplayer_1581154918_06a30836ef.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(expected[i][0], PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
