package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map of url to CacheItem, kept in least recently used order. Past its capacity the
 * least recently used item is dropped and its local file deleted. In its cache file (in the app's
 * files folder) each item is one line holding a JSON object.
 */
public class AudioCacheMap {

    /**
     * Capacity 0: any item put into it is removed again at once, deleting its file if one exists.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String from, String to, boolean successful);
    }

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put count as a use and move the item to the end; containsKey does
        // not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with capacity 2, adding a third url drops the least
                // recently used one.
                if (size() <= capacity) {
                    return false;
                }
                // Deleted while the map's lock is held, before the entry leaves the map.
                final File file = new File(eldest.getValue().localPath);
                if (file.exists()) {
                    final boolean deleted = file.delete();
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                // The entry leaves even when its file was missing or could not be deleted.
                return true;
            }
        };
    }

    /** The item of the url, added with state NONE when missing. Callers hold the lock. */
    private CacheItem item(String url) {
        // Adding may drop the eldest item and delete its file.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        // Never null; an unknown url gets CacheItem.empty() and is not added.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Ready while the pinned flag is set: a finished download sets it and a delete clears it. The
     * file itself may have gone since.
     */
    public boolean isReady(String url) {
        return getItem(url).pinned;
    }

    public String getCacheDirectory() {
        return new File(NetworkState.context.getCacheDir(), "audio").getPath();
    }

    /**
     * A file in the cache directory named after the url's last path segment, behind the url's hash
     * so that urls ending in the same name get different files.
     */
    public String getDownloadPath(String url) {
        final String name = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, "_", "." and "-" become "_": a last segment "sura
        // 1.mp3" gives "<hash in hex>-sura_1.mp3". A url with no path gives "<hash in hex>-".
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "-" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"))).getPath();
    }

    public String getLocalPath(String url) {
        return getItem(url).localPath;
    }

    public synchronized void setLocalPath(String url, String path) {
        item(url).localPath = path;
    }

    /** The url whose local file is at the path, or "" when there is none. */
    public synchronized String getSourceUri(String localPath) {
        for (CacheItem item : items.values()) {
            // The first match in least recently used order wins.
            if (item.localPath.equals(localPath)) {
                return item.uri;
            }
        }
        return "";
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        item(url).state = state;
        // Read once into a local, since another thread may clear the volatile field between check
        // and call. The listener runs with this map locked.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public int getProgress(String url) {
        return getItem(url).progress;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        item(url).progress = progress;
        // setStatus takes the same lock again, so progress and status change in one locked step.
        setStatus(url, state);
    }

    /** Sets the pinned flag. */
    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    /** The other map's items are put into this one, replacing items of the same url. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both locks, this map's first.
        synchronized (other) {
            // The CacheItem objects are shared, not copied, so a change through either map shows
            // in both. Items past capacity are dropped and their files deleted.
            items.putAll(other.items);
        }
    }

    /** Adds the items of the cache file; a missing file throws FileNotFoundException. */
    synchronized void readFrom(Context context, String filename) throws IOException {
        // One UTF-8 JSON object per line. A line with a missing key or an unknown state name fails
        // the whole read, but the lines before it stay in the map.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                final JSONObject json = new JSONObject(line);
                // A url already in the map is updated in place, with the file's values winning.
                final CacheItem item = item(json.getString("uri"));
                item.localPath = json.getString("localPath");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.pinned = json.getBoolean("pinned");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // Wrapped so callers treat bad content like an unreadable file.
            throw new IOException(e);
        }
    }

    synchronized void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file; a failure mid-write leaves only the lines written so
        // far.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            // Written in least recently used order, so readFrom restores that order.
            for (CacheItem item : items.values()) {
                out.write(new JSONObject().put("uri", item.uri).put("localPath", item.localPath).put("state", item.state.name())
                        .put("progress", item.progress).put("pinned", item.pinned) + "\n");
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
