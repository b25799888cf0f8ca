/*
 * Runs AudioCacheService against AndroidHost, which stands in for Android and serves tracks from a
 * local HTTP server. Each test drives the service through its bound instance or through started
 * action intents, then checks the recorded broadcasts, the files in the cache directory and the
 * cache map files. Tests cover the queued-to-downloaded status sequence, refused and failed
 * downloads, cancel and delete, switching the current cache file, merging another cache file and
 * dropping items past the size limit. host.runServices must be called after any call that starts a
 * service before its effects can be checked, and await is used where the result arrives later on
 * the main thread.
 */
package com.lorridor.muzuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra keys the service reads and writes; the tests add suffixes such as FILE,
     * STATUS and FROM_URI.
     */
    private static final String EXTRA = "com.example.muzuc.extra.";

    private AndroidHost host;
    private AudioCacheService cache;

    /**
     * The service is reached through its binder, so each test uses the same instance that
     * host.runServices delivers intents to.
     */
    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Queries go through the binder, as a bound client's do
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) host.cacheService().onBind(new Intent());
        cache = binder.getService();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast for this URL, in the order the
     * broadcasts were received.
     */
    private List<String> statusesOf(String url) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Returns the most recent broadcast with this action, or null if none was recorded.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals("com.example.muzuc.AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Builds an explicit intent for the service, with an action named from the given suffix.
     */
    private Intent action(String name) {
        return new Intent("com.example.muzuc.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private void startCurrent(String filename) throws Exception {
        cache.setCurrent(filename);
        host.runServices();
    }

    /**
     * Fails the test if downloadDefault refuses the URL, then runs the started work so the
     * download has finished on return.
     */
    private String download(String path) throws Exception {
        String url = host.url(path);
        assertTrue(cache.downloadDefault(url));
        host.runServices();
        return url;
    }

    /**
     * Writes a cache file with one item flagged as cached, so a later load of this file has
     * something to find.
     */
    private void saveCache(String filename, String url) throws Exception {
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.addItem(url, "old.mp3");
        saved.setCacheFlag(url, true);
        saved.writeTo(host.app.getFileStreamPath(filename));
    }

    /**
     * Captures the progress notification each time a progress broadcast arrives, so the last
     * capture shows the final progress values.
     */
    @Test
    public void downloadCachesTheTrackUnderANotification() throws Exception {
        startCurrent("a.cache");
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<Notification>();
        IntentFilter progressFilter = new IntentFilter("com.example.muzuc.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);

        String url = download("/music/song.mp3");

        // The server's 200-byte body appears both as the file size and as the final progress value
        // and maximum.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        assertTrue(cache.isCached(url));
        assertTrue(cache.isReady(url));
        assertTrue(cache.getItem(url).cached);
        assertEquals("song.mp3", cache.getFileName(url));
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), cache.getFilePath(url));
        assertEquals(200, new File(cache.getFilePath(url)).length());
        assertEquals(cache.getFilePath(url), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(200, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(200, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // A second request for the same URL reports ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.downloadDefault(url));
        AndroidHost.idle();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(host.app).getNextStartedService());
        // A call that starts no download leaves no notification behind
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty URL is refused with false.
        assertFalse(cache.downloadDefault(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void tracksWithTheSameFileNameGetFilesOfTheirOwn() throws Exception {
        String first = download("/one/song.mp3");
        String second = download("/two/song.mp3");

        // The second file is stored as 1_song.mp3 because song.mp3 already exists, and the first
        // file keeps its full 200 bytes.
        assertEquals("1_song.mp3", cache.getFileName(second));
        assertEquals(200, new File(cache.getFilePath(first)).length());
    }

    @Test
    public void downloadActionSendsTheAutoplayIntentWhenDone() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", host.url("/song.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.runServices();

        assertTrue(cache.isCached(host.url("/song.mp3")));
        // The pending intent's broadcast is the first one the application sends, so the download
        // ran it on completion.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedOrFailedDownloadsAreErrors() throws Exception {
        String page = download("/page.html");
        // The .html path is refused for its text/html content type, and the missing path fails
        // with status 404; both appear in the error broadcast's FILE extra.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        String missing = download("/missing.mp3");
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));

        for (String url : new String[] {page, missing}) {
            // Neither download leaves a cached flag or a file behind; only QUEUED is followed by
            // ERROR.
            assertEquals(Arrays.asList("QUEUED", "ERROR"), statusesOf(url));
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String url = host.url("/song.mp3");
        // The cancel is made before any service intent runs, so the download never reaches
        // DOWNLOADING.
        cache.downloadDefault(url);
        cache.cancelDownload(url);
        host.runServices();

        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statusesOf(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws Exception {
        final String url = download("/song.mp3");
        String path = cache.getFilePath(url);

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.runServices();
        // The DELETED broadcast comes after runServices returns, so the test waits for it.
        AndroidHost.await(() -> last("DELETED") != null);

        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteThatFailsIsAnError() throws Exception {
        String url = download("/song.mp3");
        File file = new File(cache.getFilePath(url));
        // Replacing the file with a non-empty directory of the same name makes the deletion fail.
        file.delete();
        new File(file, "inside").mkdirs();

        assertTrue(cache.deleteCache(url));
        AndroidHost.await(() -> last("ERROR") != null);

        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item flagged as cached.
        assertTrue(cache.isCached(url));
    }

    @Test
    public void setCurrentSavesThePreviousCacheAndLoadsTheNext() throws Exception {
        // b.cache is written ahead of time, so switching to it has an item to load.
        saveCache("b.cache", "http://127.0.0.1/old.mp3");
        startCurrent("a.cache");
        String url = download("/song.mp3");

        startCurrent("b.cache");

        // The switch saves a.cache, which then holds the new download, loads b.cache's item, and
        // leaves the download out of the current map.
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("a.cache")).isCached(url));
        assertEquals("b.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theFirstPlaylistKeepsWhatWasCachedBeforeIt() throws Exception {
        // The download happens before any current cache file is set; the first setCurrent keeps it
        // rather than replacing it.
        String url = download("/song.mp3");

        startCurrent("a.cache");

        assertTrue(cache.isCached(url));
    }

    @Test
    public void deleteThatEndsAfterAPlaylistSwitchClearsTheFlagWhereItWasSet() throws Exception {
        startCurrent("a.cache");
        final String url = download("/song.mp3");

        // The delete starts while a.cache is current and finishes after the switch to b.cache, so
        // its flag must be cleared in a.cache's map.
        assertTrue(cache.deleteCache(url));
        cache.setCurrent("b.cache");
        AndroidHost.await(() -> last("DELETED") != null);

        assertFalse(AudioCacheService.getCache("a.cache").isCached(url));
    }

    @Test
    public void saveAndLoadActionsUseTheCurrentCacheFile() throws Exception {
        startCurrent("a.cache");
        // Marks an item as cached and ready without downloading it, giving SAVE_CACHE something to
        // write.
        cache.setCacheFlag("http://127.0.0.1/kept.mp3", true);
        cache.setStatus("http://127.0.0.1/kept.mp3", CacheItem.Status.READY);

        host.app.startService(action("SAVE_CACHE"));
        host.runServices();
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("a.cache")).isCached("http://127.0.0.1/kept.mp3"));
        // After a save, an ONLY_IF_CHANGED save finds nothing changed and starts no service.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(host.app).getNextStartedService());

        // Cleared so the LOADED broadcast checked next can only come from this LOAD_CACHE.
        host.broadcasts.clear();
        host.app.startService(action("LOAD_CACHE"));
        host.runServices();
        assertEquals("a.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://127.0.0.1/kept.mp3"));
    }

    @Test
    public void loadInBackgroundMergesAndDeletesAnotherCacheOnce() throws Exception {
        saveCache("old.cache", "http://127.0.0.1/old.mp3");
        startCurrent("a.cache");

        // none.cache has no file, while old.cache is merged into the current map and then deleted.
        // Repeating both calls afterwards starts no service.
        cache.loadInBackground("old.cache");
        cache.loadInBackground("none.cache");
        host.runServices();
        // The file removal happens after runServices returns, so the test waits for it.
        AndroidHost.await(() -> !host.app.getFileStreamPath("old.cache").exists());

        assertEquals("old.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://127.0.0.1/old.mp3"));
        cache.loadInBackground("old.cache");
        cache.loadInBackground("none.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadThatEndsForAnotherPlaylistIsWrittenToItsCache() throws Exception {
        startCurrent("a.cache");
        String url = host.url("/song.mp3");
        // The download is queued under a.cache and runs during the switch to b.cache, yet lands in
        // a.cache's saved map rather than the current one.
        cache.downloadDefault(url);

        startCurrent("b.cache");

        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("a.cache")).isCached(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theLeastRecentlyUsedItemPastTheLimitIsDroppedWithItsFile() throws Exception {
        String url = download("/song.mp3");
        String path = cache.getFilePath(url);

        // Adding as many ready items as the default cache size pushes song.mp3, the least recently
        // used item, past the limit.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setStatus("http://127.0.0.1/" + i, CacheItem.Status.READY);
        }
        // The drop and its file deletion happen in main-thread work that idle runs.
        AndroidHost.idle();

        assertFalse(new File(path).exists());
        assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isCached(url));
    }
}
