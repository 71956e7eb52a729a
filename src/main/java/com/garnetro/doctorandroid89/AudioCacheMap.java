/*
 * Keeps download records keyed by URI string in insertion order, evicting the oldest once the
 * count passes the limit and deleting its file. Setters go through obtainItem, so an unknown key
 * gets a default record, while getters use getItem, which never inserts. write and read carry the
 * whole map as a JSON array of objects, and readText and writeText do the UTF-8 file I/O that
 * playlist files share.
 */
package com.garnetro.doctorandroid89;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI key. It holds at most maxItemCount items: past that the eldest item goes, its
 * file is deleted and the delete listener is told. The saver, loader and updater services write and
 * read it as a JSON array in a file.
 */
public class AudioCacheMap {

    /**
     * Called after an eviction tried to delete the item's file, with the result of File.delete;
     * skipped for an empty path or a file that is already missing.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * Can hold nothing: with limit 0 each put makes size 1 > 0, so the new item is evicted at
     * once, and its empty path means no file is touched.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Maps are made without a Context, so downloads go to a folder of the shared music directory.
     */
    private static final String DIRECTORY_NAME = "AudioCache";

    StatusReporter.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; removeEldestEntry runs inside put, so eviction also happens
     * under that lock.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItemCount, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after every insert: with maxItemCount 2, a third key gives size 3 > 2,
                // so the first-inserted key goes and its file is deleted. Reading an item does not
                // renew it, since the order is insertion order.
                final boolean isFull = size() > maxItemCount;
                if (isFull)
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                return isFull;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        final File file = new File(path);
        // Items never given a path keep the empty default; those and already missing files are
        // skipped, so the listener hears only of real delete attempts.
        if (path.length() > 0 && file.exists()) {
            final boolean succeeded = file.delete();
            final DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onFileDeleted(key, path, succeeded);
        }
    }

    /**
     * The item of the key, created when missing.
     */
    private CacheItem obtainItem(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(final String key) {
        return getItem(key).status == CacheItem.ItemStatus.DOWNLOADED;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(final String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(final String key, final String path) {
        obtainItem(key).path = path;
    }

    public String getFileName(final String key) {
        final String path = getPath(key);
        // Takes what follows the last '/': "a/b.mp3" gives "b.mp3", a path with no '/' is returned
        // whole, and an unknown key gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getDirectory() {
        final File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(musicDirectory, DIRECTORY_NAME).getPath();
    }

    /**
     * A file in the download folder named after the URI's last path segment.
     */
    public String createPath(final String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        // getLastPathSegment is null when the URI has no path segment; the key's hashCode in hex
        // is used then, so a hash of 255 names the file ff.
        return new File(getDirectory(), name != null ? name : Integer.toHexString(key.hashCode())).getPath();
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        obtainItem(key).pinned = pinned;
    }

    public synchronized void setProgress(final String key, final int progress) {
        obtainItem(key).progress = progress;
    }

    public void setStatus(final String key, final CacheItem.ItemStatus status) {
        // Only the assignment is locked; the listener runs after the lock is released, so it may
        // call back into this map without holding its monitor.
        synchronized (this) {
            obtainItem(key).status = status;
        }
        final StatusReporter.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The other map's items join this one, replacing those of the same key.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        synchronized (other) {
            // Items are shared, not copied, so both maps then hold the same CacheItem objects.
            // Existing keys keep their position, while new keys go to the end and can evict the
            // oldest.
            items.putAll(other.items);
        }
    }

    synchronized void write(final File file) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("pinned", item.pinned).put("progress", item.progress));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        // The file is opened only after all the JSON is built, so a JSON failure leaves the
        // existing file unchanged.
        writeText(file, array.toString());
    }

    /**
     * Adds the file's items. A missing file throws FileNotFoundException; bad content, IOException.
     */
    synchronized void read(final File file) throws IOException {
        final String text = readText(file);
        try {
            final JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                // The map is not cleared first: a key already present is overwritten in place, and
                // new keys may evict older ones once the limit is passed.
                final CacheItem item = obtainItem(json.getString("key"));
                item.path = json.getString("path");
                item.status = CacheItem.ItemStatus.valueOf(json.getString("status"));
                item.pinned = json.getBoolean("pinned");
                item.progress = json.getInt("progress");
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The file's whole text; a missing file throws FileNotFoundException. Playlist files use it too.
     */
    static String readText(final File file) throws IOException {
        // Sized from file.length() before opening; readFully throws EOFException if the file
        // shrank in the meantime.
        final byte[] bytes = new byte[(int)file.length()];
        final DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(bytes);
        } finally {
            input.close();
        }
        return new String(bytes, "UTF-8");
    }

    static void writeText(final File file, final String text) throws IOException {
        // FileOutputStream truncates an existing file when it opens, so the old content is gone
        // before the new text is written.
        final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
