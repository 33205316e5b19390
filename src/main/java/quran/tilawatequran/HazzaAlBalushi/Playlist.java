/*
 * Holds an ordered list of tracks and a current index, and moves that index with advance and
 * previous according to repeatMode. PlaylistBuilder collects AudioItems from four parallel string
 * arrays and copies them, with its metadata fields, into a new Playlist. PlaylistStorage turns a
 * Playlist into a JSON file in the app's private files and back. The builder and the storage each
 * keep a volatile flag or state that another thread may set to cancel; the work checks it between
 * items and before it publishes a result, so a cancelled build or open leaves no playlist.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of tracks with a current index (-1 = none), built by PlaylistBuilder and kept by PlaylistStorage. */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlayOrder { SEQUENTIAL }
    public enum ExpansionMode { MANUAL }
    public enum AdvanceMode { MANUAL }

    public String id, name, folder, activityClassName;
    public String activityClassHint = ""; // part of the name of the activity classes that may show it
    public String description, imageUrl, author, link, category, subtitle, imageName, genre, language,
            workingDirectory, artists, albumTitle, thumbnailAlbumArt, thumbnailUrl;
    /**
     * ItemEvents shows this state only on the row at currentIndex, so it only matters while the
     * index points at a track.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;

    /**
     * Only build() and PlaylistStorage.open add to this list; nothing here removes from it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked; every reader goes through itemAt or hasIndex, so
     * an index out of range yields null rather than an exception.
     */
    private int currentIndex = -1;

    /** The bundled track types and files fit together: the same, non-zero, number of entries. */
    public static boolean matchesResources(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        // Example: 3 track types and 3 files give true, 3 and 2 give false, and 0 and 0 give false
        // because of the count > 0 test.
        int count = res.getStringArray(trackTypesRes).length;
        return count > 0 && count == res.getStringArray(filesRes).length;
    }

    /** Nothing to check: a playlist keeps no state outside itself. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem itemAt(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate uris the lowest index is returned.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The same playlist, by id (its tracks may differ). */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id matches nothing, not even itself; isEqualTo checks identity
        // first for that reason.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or the same playlist with the same tracks and current index. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) return true;
        // The cheap checks (id, index, size) come first, so the per-track loop runs only on lists
        // of equal length and never indexes past either list.
        if (!isSameAs(other) || other.currentIndex != currentIndex || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** To the next track: ONE_TRACK stays, ALL_TRACKS wraps, OFF runs off the end to -1. */
    public void advance(AdvanceMode mode) {
        // ONE_TRACK holds only a set index; from -1 it falls through and starts at 0 like the
        // other modes.
        if (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        int next = currentIndex + 1;
        // Example with 3 tracks at index 2: next is 3, so OFF gives -1 and ALL_TRACKS gives 0. An
        // empty list always gives -1, since 0 < 0 fails and ALL_TRACKS also needs size() > 0.
        currentIndex = next < size() ? next : (repeatMode == RepeatMode.ALL_TRACKS && size() > 0 ? 0 : -1);
    }

    /** To the previous track: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops at the first. */
    public void previous() {
        if (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        int prev = currentIndex - 1;
        // Example with 3 tracks at index 0: prev is -1, so ALL_TRACKS gives 2 and OFF gives min(0,
        // 2) = 0, staying on the first. From -1 under OFF the result is also 0. An empty list
        // gives -1 in both modes.
        currentIndex = prev >= 0 ? prev : (repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : Math.min(0, size() - 1));
    }

    /** Builds a playlist from track arrays; build() may run on a worker while another thread cancels. */
    public static class PlaylistBuilder {
        public String key, episodeClassName;
        public ExpansionMode expansion = ExpansionMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, imageUrl, author, link, category, subtitle, imageName, genre, language,
                workingDirectory, artists, albumTitle, thumbnailAlbumArt, thumbnailUrl;

        private final String name, hint;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that isPending and isRunning, called from another thread, see the worker's
         * last write; fromResources sets 1 through addTracks.
         */
        private volatile int stage; // 0 pending, 1 running, 2 built
        private volatile boolean cancelled;

        /** A playlist shown by the given activity. */
        public PlaylistBuilder(Context context) {
            name = null;
            // The calling activity's class name ends up in activityClassHint of the built
            // playlist.
            hint = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            key = id;
            this.name = name;
            hint = "";
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /** One track per entry of the four arrays. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = 1;
            // cancelled is read before each item, so a cancel stops the loop at the next entry.
            // titles, descriptions and trackTypes must be at least files.length long, or the
            // indexing throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // stage becomes 2 even on the cancelled path, so isPending and isRunning both report
            // false after any build call.
            stage = 2;
            if (cancelled) return null;
            Playlist p = new Playlist();
            p.id = key;
            p.name = name;
            p.activityClassName = episodeClassName;
            p.activityClassHint = hint;
            p.playOrder = playOrder;
            p.repeatMode = repeatMode;
            // addAll copies the references, so the builder's list and the playlist share the same
            // AudioItem objects.
            p.items.addAll(items);
            p.description = description;
            p.imageUrl = imageUrl;
            p.author = author;
            p.link = link;
            p.category = category;
            p.subtitle = subtitle;
            p.imageName = imageName;
            p.genre = genre;
            p.language = language;
            p.workingDirectory = workingDirectory;
            p.artists = artists;
            p.albumTitle = albumTitle;
            p.thumbnailAlbumArt = thumbnailAlbumArt;
            p.thumbnailUrl = thumbnailUrl;
            return p;
        }

        public boolean isPending() {
            return stage == 0;
        }

        public boolean isRunning() {
            return stage == 1;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with its save time in
     * "timestamp". Another thread may set state to CANCELLED, which stops a read or write.
     */
    public static class PlaylistStorage {
        public enum LoadState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * Volatile because cancel comes from another thread while open or write loops on this one.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long timestamp; // ms of the last save

        private Playlist playlist;

        /** For open and readPlaylist. */
        public PlaylistStorage() {
        }

        /** For write. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void open(Context context, String fileName) throws IOException {
            // A storage cancelled before open does nothing and stays CANCELLED.
            if (state == LoadState.CANCELLED) return;
            state = LoadState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; state != LoadState.CANCELLED && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (state == LoadState.CANCELLED) return; // a part read is no error
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when "timestamp" is missing, which ends in ERROR. The field is
                // assigned before the rest is parsed, so it can change even when open later fails.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                // JSONObject.put with a null value removes the key, so write leaves null fields
                // out. The null fallback here turns them back into null, and activityClassHint
                // falls back to "", the same default Playlist gives it.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.activityClassHint = json.optString("activityClassHint", "");
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.category = json.optString("category", null);
                p.subtitle = json.optString("subtitle", null);
                p.imageName = json.optString("imageName", null);
                p.genre = json.optString("genre", null);
                p.language = json.optString("language", null);
                p.workingDirectory = json.optString("workingDirectory", null);
                p.artists = json.optString("artists", null);
                p.albumTitle = json.optString("albumTitle", null);
                p.thumbnailAlbumArt = json.optString("thumbnailAlbumArt", null);
                p.thumbnailUrl = json.optString("thumbnailUrl", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // "uri" is required; a missing "type" reads as "", since optString without a
                    // fallback returns an empty string.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), t.optString("type"));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.date = t.optString("date", null);
                    item.author = t.optString("author", null);
                    item.subtitle = t.optString("subtitle", null);
                    // A missing duration reads as 0.
                    item.duration = t.optInt("duration");
                    p.items.add(item);
                }
                // A cancel during the track loop drops the parsed playlist, so readPlaylist keeps
                // returning what it returned before.
                if (state == LoadState.CANCELLED) return;
                playlist = p;
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Only a JSONException sets ERROR. An IOException from the file itself, including
                // FileNotFoundException, leaves state at READING, so hasError stays false.
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        /** The playlist that open read, or null. */
        public Playlist readPlaylist(Context context) {
            // Null until an open reaches DONE; the context is not used.
            return playlist;
        }

        /** Writes the playlist with timestamp = now. */
        public void write(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) return;
            state = LoadState.WRITING;
            // Needs the playlist given to the one-argument constructor; a storage made for reading
            // has none here.
            Playlist p = playlist;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.stream.isLive() ? "stream" : "file")
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("author", item.author).put("subtitle", item.subtitle).put("duration", item.duration));
                }
                // Taken before the file is written, so the stored timestamp and this field hold
                // the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                        .put("folder", p.folder).put("activityClassName", p.activityClassName)
                        .put("activityClassHint", p.activityClassHint).put("description", p.description)
                        .put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link)
                        .put("category", p.category).put("subtitle", p.subtitle).put("imageName", p.imageName)
                        .put("genre", p.genre).put("language", p.language).put("workingDirectory", p.workingDirectory)
                        .put("artists", p.artists).put("albumTitle", p.albumTitle)
                        .put("thumbnailAlbumArt", p.thumbnailAlbumArt).put("thumbnailUrl", p.thumbnailUrl)
                        .put("tracks", tracks);
                // The last cancel check: once openFileOutput runs, MODE_PRIVATE replaces any
                // earlier file, and the write runs to the end.
                if (state == LoadState.CANCELLED) return;
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // As in open, only a JSONException sets ERROR. A failing file write leaves state
                // at WRITING.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }
    }
}
