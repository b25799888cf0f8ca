package com.lorridor.muzuc;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one playlist, keyed by URL. It keeps at most maxItems items: past that, the
 * least recently used one is dropped and its file deleted. Its file form, one JSON array in
 * least recently used order, is shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String from, String to, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheProvider.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    // The app's own folder on the external storage, which it may write without asking
    private final String cacheDirectory =
            new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorridor.muzuc/cache/audio").getAbsolutePath();
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                String path = filePath(eldest.getValue());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem itemFor(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    private String filePath(CacheItem item) {
        return item == null || item.fileName == null ? "" : new File(cacheDirectory, item.fileName).getAbsolutePath();
    }

    /** Sets the status of an item, adding the item if it is new, and tells the status listener. */
    void setStatus(String from, CacheItem.Status status) {
        synchronized (this) {
            itemFor(from).status = status;
        }
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    synchronized void setCacheSize(String from, int cacheSize) {
        itemFor(from).cacheSize = cacheSize;
    }

    void setCacheSizeAndStatus(String from, int cacheSize, CacheItem.Status status) {
        setCacheSize(from, cacheSize);
        setStatus(from, status);
    }

    synchronized void setCacheFlag(String from, boolean cached) {
        itemFor(from).cached = cached;
    }

    /** Records the file name, in the cache directory, that the item is downloaded to. */
    synchronized void addItem(String from, String to) {
        itemFor(from).fileName = to;
    }

    synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String from) {
        return getItem(from).status;
    }

    synchronized boolean isCached(String from) {
        return getItem(from).cached;
    }

    /** Whether the item's file is downloaded and no new download of it is under way. */
    synchronized boolean isReady(String from) {
        CacheItem item = getItem(from);
        return item.cached && item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING;
    }

    synchronized String getFileName(String from) {
        String name = getItem(from).fileName;
        return name != null ? name : "";
    }

    synchronized String getFilePath(String from) {
        return filePath(items.get(from));
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Makes a name for the URL's file that no file in the cache directory and no item has yet:
     * the last segment of the URL, numbered when it is taken.
     */
    synchronized String createFileName(String from) {
        String base = from.substring(from.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0) {
            base = "audio";
        }
        String name = base;
        for (int i = 1; new File(cacheDirectory, name).exists() || isNameTaken(name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Copies every item of other into this map, replacing this map's item for the same URL. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("url", entry.getKey());
                json.put("fileName", item.fileName);
                json.put("cached", item.cached);
                json.put("cacheSize", item.cacheSize);
                json.put("status", item.status.name());
                array.put(json);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map written by writeTo. A missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.itemFor(json.getString("url"));
                item.fileName = json.optString("fileName", null);
                item.cached = json.getBoolean("cached");
                item.cacheSize = json.getInt("cacheSize");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache file " + file, e);
        }
        return map;
    }
}
