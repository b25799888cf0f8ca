/*
 * Robolectric tests of the Audioplayer activity, driven through an AndroidHost that each test
 * creates and closes. Each test launches the activity with launch, which builds it and then runs
 * the services it started. It then reads the track list by laying out the RecyclerView and
 * collecting the text of each child TextView. launchWith first saves a one-track playlist under
 * Audioplayer.PLAYLIST_FILENAME, so the activity shows that track and not the playlist used on a
 * first start. Long-press tests wait until the progress dialog has gone or a toast has appeared,
 * then read fields of the latest dialog.
 */
package com.lorridor.muzuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // The returned service is not kept here; tapCachesTheTrack asks the host for it again to
        // check what was cached.
        host.cacheService();
    }

    @After
    public void tearDown() {
        // Closing the host after every test means no test sees another test's host.
        host.close();
    }

    /** Launches the app as AndroidHost does and runs the services it starts. */
    static Audioplayer launch(AndroidHost host) throws Exception {
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Runs the services only after setup, so whatever the activity started while it was
        // created has finished before the caller looks at the screen.
        host.runServices();
        return activity;
    }

    static List<String> shownTitles(Audioplayer activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // A RecyclerView creates child views only after it is measured and laid out. The value 0
        // is an unspecified measure spec. Only rows that fit in the 1000 by 2000 box become
        // children, so only visible titles are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast straight to TextView, so this only works while the list's item
            // views are plain TextViews.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private Audioplayer launchWith(AudioItem item) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(item);
        // The file is written before launch so the activity finds a saved playlist on start.
        new Playlist.PlaylistFile(playlist).save(host.app, Audioplayer.PLAYLIST_FILENAME);
        return launch(host);
    }

    private TextView itemView(Audioplayer activity, int position) {
        // Called only for its layout side effect, so that the children exist. position is a child
        // index, which matches the row only while the first row sits at the top.
        shownTitles(activity);
        return (TextView) ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(position);
    }

    @Test
    public void firstStartBuildsSavesAndShowsTheShippedPlaylist() throws Exception {
        Audioplayer activity = launch(host);

        List<String> titles = shownTitles(activity);
        assertEquals(3, titles.size());
        assertEquals("Morning", titles.get(0));
        // A first start must leave the shipped playlist on disk and the stored status at SAVED.
        assertTrue(host.app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void laterStartLoadsTheSavedPlaylist() throws Exception {
        List<String> titles = shownTitles(launchWith(new AudioItem(host.url("/a.mp3"), "Saved track", "", "mp3")));

        assertEquals(1, titles.size());
        assertEquals("Saved track", titles.get(0));
    }

    @Test
    public void tapCachesTheTrack() throws Exception {
        String url = host.url("/a.mp3");
        Audioplayer activity = launchWith(new AudioItem(url, "Saved track", "", "mp3"));

        itemView(activity, 0).performClick();
        // The click starts caching work, and running the services lets it complete before the file
        // is checked.
        host.runServices();

        AudioCacheService cache = host.cacheService();
        assertTrue(cache.isCached(url));
        assertEquals(200, new File(cache.getFilePath(url)).length());
    }

    private static void awaitTrackInfo() throws Exception {
        // The wait ends either when the info dialog has replaced the progress dialog or when a
        // toast appears, which covers both the success and the failure paths.
        AndroidHost.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        AndroidHost.idle();
    }

    private Audioplayer longPress(AudioItem item) throws Exception {
        Audioplayer activity = launchWith(item);
        itemView(activity, 0).performLongClick();
        awaitTrackInfo();
        return activity;
    }

    private static String field(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is still the progress dialog or is not showing, so fields are
        // never read from the wrong dialog.
        assertTrue(!(dialog instanceof ProgressDialog) && dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void longPressShowsTheTagsOfTheTrack() throws Exception {
        Audioplayer activity = launchWith(new AudioItem(host.url("/tagged.mp3"), "Tagged", "", "mp3"));
        itemView(activity, 0).performLongClick();
        // Right after the long click only the progress dialog is up, so the track info arrives
        // later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitTrackInfo();

        assertEquals("Tagged", field(R.id.track_title));
        assertEquals("Some Artist", field(R.id.track_artist));
        assertEquals("Some Album", field(R.id.track_album));
        assertEquals("1999", field(R.id.track_year));
        assertEquals(host.url("/tagged.mp3"), field(R.id.track_url));
    }

    @Test
    public void longPressOnATrackWithoutTagShowsBlankTags() throws Exception {
        Audioplayer activity = longPress(new AudioItem(host.url("/plain.mp3"), "Plain", "", "mp3"));

        assertEquals("Plain", field(R.id.track_title));
        assertEquals("", field(R.id.track_artist));
        assertEquals("", field(R.id.track_year));
        // The activity must report that it is editing track info once the dialog is up.
        assertTrue(activity.editingTrackInfo);
    }

    @Test
    public void longPressOnATrackWithoutUrlShowsTitleAlone() throws Exception {
        // An empty URL leaves the URL field blank and only the title filled.
        longPress(new AudioItem("", "No address", "", "mp3"));

        assertEquals("No address", field(R.id.track_title));
        assertEquals("", field(R.id.track_url));
    }

    @Test
    public void longPressOnATrackThatCannotBeFetchedTellsSo() throws Exception {
        Audioplayer activity = longPress(new AudioItem(host.url("/missing.mp3"), "Gone", "", "mp3"));

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // errorMessage is also the assertion message, so a failure prints it. It must mention the
        // 404 status.
        assertTrue(activity.errorMessage, activity.errorMessage.contains("404"));
    }
}
