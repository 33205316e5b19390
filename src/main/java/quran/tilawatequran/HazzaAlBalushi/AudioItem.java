package quran.tilawatequran.HazzaAlBalushi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an audio file (remote, local or asset) or a live stream. */
public class AudioItem implements Parcelable {

    /** The kind of track, from its track-type string ("stream" is live, anything else a file). */
    public enum Stream {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri, title, description, artist, album, date, author, subtitle;
    public int duration; // seconds, 0 when unknown
    public Stream stream;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null or any other track type means FILE.
        stream = "stream".equals(trackType) ? Stream.LIVE : Stream.FILE;
    }

    /** An item that no track matches. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", "");
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocal() {
        return uri.startsWith("file:");
    }

    /** A name under the playlist's asset folder. */
    public boolean isAsset() {
        // Anything that is neither remote nor local counts as an asset, including an empty uri.
        return !isRemote() && !isLocal();
    }

    public boolean isDownloadable() {
        // A live stream never counts as downloadable.
        return isRemote() && !stream.isLive();
    }

    public boolean isOffline() {
        // Asks NetworkState on each call, so the answer follows the connection.
        return isRemote() && !NetworkState.isAvailable();
    }

    /** The same track: the same address. */
    public boolean matches(AudioItem other) {
        // Only the uri counts; the other fields may differ. Two null uris match.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a single null never is.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must match createFromParcel: indexes 0 to 7 are the fields, 8 is the track type, and the
        // duration follows the array.
        out.writeStringArray(new String[] {uri, title, description, artist, album, date, author, subtitle,
                stream.isLive() ? "stream" : "file"});
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Index 8 rebuilds stream through the constructor.
            AudioItem item = new AudioItem(s[0], s[1], s[2], s[8]);
            item.artist = s[3];
            item.album = s[4];
            item.date = s[5];
            item.author = s[6];
            item.subtitle = s[7];
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
