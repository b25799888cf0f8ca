package com.lorridor.muzuc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper that does what Android does around the app's code: it runs the services the app
 * starts, records local broadcasts, and serves tracks over HTTP on 127.0.0.1.
 */
final class AndroidHost {

    /**
     * Filled by the receiver registered in the constructor, in arrival order, and read by actions
     * and by the tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final HttpServer server;
    /**
     * Created lazily by cacheService and kept for the host's lifetime, so every round of
     * runServices reaches the same AudioCacheService instance.
     */
    private ServiceController<AudioCacheService> cacheController;

    AndroidHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts as a new process would: without the statics an earlier test left
        PlaylistManager.setLoadedPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in .html get an HTML page; paths starting with /tagged get a track with an
        // ID3v1 tag; any other path gets an untagged track. Paths starting with /missing return
        // status 404 but still carry a body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8)
                    : path.startsWith("/tagged") ? track("Some Artist", "Some Album", "1999") : track(null, null, null);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Covers the cache service's broadcast actions, and below them the playlist manager's,
        // built from its action prefix.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.example.muzuc.AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        // An IntentFilter matches only intents whose every category it lists, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    void close() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An MP3-like body of 200 bytes, ending in an ID3v1 tag when an artist is given. */
    private static byte[] track(String artist, String album, String year) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 72 zero bytes followed by the 128-byte tag give the 200-byte body the tests check.
        // Without an artist the tag stays all zeros and has no TAG marker, so TrackInfo.read
        // returns null for it.
        out.write(new byte[72], 0, 72);
        byte[] tag = new byte[128];
        if (artist != null) {
            put(tag, 0, "TAG");
            put(tag, 3, "Title");
            put(tag, 33, artist);
            put(tag, 63, album);
            put(tag, 93, year);
        }
        out.write(tag, 0, tag.length);
        return out.toByteArray();
    }

    /**
     * Each text must fit its field: 30 bytes for artist and album, 4 for year. Longer text would
     * run into the next field.
     */
    private static void put(byte[] tag, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, tag, offset, bytes.length);
    }

    /** The running AudioCacheService, created as a bind or start would create it. */
    AudioCacheService cacheService() {
        if (cacheController == null) {
            cacheController = Robolectric.buildService(AudioCacheService.class).create();
            // Registers the service's binder so a bindService call for AudioCacheService connects
            // to this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                    cacheController.get().onBind(new Intent()));
        }
        return cacheController.get();
    }

    /**
     * Runs every service intent started so far, and those they start in turn. Within one round,
     * a CANCEL reaches its service's onStartCommand before the queued work runs.
     */
    void runServices() throws Exception {
        // Runs pending main-thread work first, which may start services.
        idle();
        // Each round takes every intent started so far; intents started during a round are handled
        // in the next round, until a round finds none.
        for (List<Intent> round = startedIntents(); !round.isEmpty(); round = startedIntents()) {
            // Services other than the cache service are created fresh for each round and looked up
            // by class name, so intents to the same service within a round share one instance.
            Map<String, Service> services = new LinkedHashMap<String, Service>();
            for (Intent intent : round) {
                Service service = service(services, intent);
                // First pass: CANCEL intents reach onStartCommand of their IntentService before
                // any queued work runs.
                if (service instanceof IntentService && intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    service.onStartCommand(intent, 0, 0);
                }
            }
            for (Intent intent : round) {
                Service service = service(services, intent);
                // The cache service handles intents in onStartCommand; other services get
                // onHandleIntent, called by reflection because it is protected, and their CANCEL
                // intents are skipped because the first pass already delivered them.
                if (service instanceof AudioCacheService) {
                    service.onStartCommand(intent, 0, 0);
                } else if (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL")) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                // Lets main-thread work posted by this intent run before the next intent is
                // handled.
                idle();
            }
            // Ends the round as an IntentService ends once its queue is empty. The cache service
            // persists across rounds.
            for (Service service : services.values()) {
                if (!(service instanceof AudioCacheService)) {
                    service.onDestroy();
                }
            }
        }
    }

    private List<Intent> startedIntents() {
        List<Intent> intents = new ArrayList<Intent>();
        // Each call to getNextStartedService removes one intent from the shadow's queue, so this
        // drains the queue.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            intents.add(intent);
        }
        return intents;
    }

    @SuppressWarnings("unchecked")
    private Service service(Map<String, Service> services, Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            return cacheService();
        }
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Runs what is posted to the main thread until the condition holds, for up to 10 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle and each 10 ms sleep, so a condition that
        // already holds returns at once. One still false after about 10000 ms throws.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the recorded broadcasts, without their common prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot; for example, an action ending in
            // broadcast.DOWNLOADED yields DOWNLOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
