package quran.tilawatequran.HazzaAlBalushi;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio player screen: lists the playlist its PlaylistManager expands from this activity's track
 * arrays, plays a tapped track through AudioService and offers Track info on a long press. Dialog 3
 * (progress) starts the lookup, its callbacks ($16-$19) fill the track fields and show dialog 2.
 * The activity keeps to one anonymous class, so javac's Outer$N names never reach those files.
 */
public class Audioplayer_1605463402_b3e7ea5cb9 extends AudioplayerScreen {
    String lastErrorMessage, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl;
    boolean trackInfoLoaded;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPlaylist(Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.getCurrentPlaylist());
        }
    };

    /**
     * Shows a live stream's listener stats, or its title alone when there are none (as
     * Podcast33051.showTrackInfo). The description slot holds the item's URL, as in $17/$18.
     */
    static void access$3300(Audioplayer_1605463402_b3e7ea5cb9 a, AudioItem item, ListenerStats stats) {
        a.removeDialog(3);
        access$5400(a);
        access$5600(a);
        boolean hasStats = (stats != null) && (stats != ListenerStats.empty());
        a.trackTitle = item.title + ((hasStats && stats.getServerName().length() > 0) ? "\n\n" + stats.getServerName() : "");
        a.trackComment = hasStats ? a.listenerLines(stats) : "";
        a.trackArtist = a.trackAlbum = a.trackYear = "";
        a.trackUrl = item.uri;
        access$5100(a);
        a.trackInfoLoaded = true;
        a.showDialog(2);
    }

    /** Scrolls the info dialog back to the top. */
    static void access$5100(Audioplayer_1605463402_b3e7ea5cb9 a) {
        if (a.trackInfoView != null) {
            a.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Drops the running lookup. */
    static void access$5400(Audioplayer_1605463402_b3e7ea5cb9 a) {
        a.trackInfoTask = null;
    }

    /** Drops the item waiting for its info. */
    static void access$5600(Audioplayer_1605463402_b3e7ea5cb9 a) {
        a.trackInfoItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that is current when it handles the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1605463402_b3e7ea5cb9/playlist";
        Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.setCurrentPlaylist(builder.build());
        startService(new Intent("quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager.action.EXPAND",
                null, this, Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.class)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_files)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_titles)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_descriptions)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_types));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && trackInfoLoaded) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackTitle)
                    ? getString(R.string.track_has_no_title) : trackTitle);
            showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
            showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackUrl);
        } else if (id == 3) {
            // A live stream asks its server for listener stats, unless that server failed before;
            // an on-demand track reads its own metadata. $18/$19 are posted: this dialog is still
            // being shown.
            AudioItem item = trackInfoItem;
            if (item.stream.isLive()) {
                if (item.uri.equals(lastErrorMessage)) {
                    listView.post(new Audioplayer_1605463402_b3e7ea5cb9$18(this, item));
                } else {
                    trackInfoTask = new RemoteInfoTask2(new Audioplayer_1605463402_b3e7ea5cb9$16(this, item));
                    trackInfoTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                            ? item.uri : playlist.folder + "/" + item.uri);
                    trackInfoTask = new AssetInfoTask(new Audioplayer_1605463402_b3e7ea5cb9$17(this, item));
                    trackInfoTask.execute(fd);
                } catch (IOException e) {
                    listView.post(new Audioplayer_1605463402_b3e7ea5cb9$19(this));
                }
            } else {
                trackInfoTask = new MetadataInfoTask(new Audioplayer_1605463402_b3e7ea5cb9$17(this, item));
                trackInfoTask.execute(item.uri);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1605463402_b3e7ea5cb9_activity_title);
    }
}
