/*
 * Audio player screen for one track set. onCreate registers for the expanded-playlist broadcast,
 * makes an empty keyed playlist current and asks its PlaylistManager to fill it from four resource
 * arrays; the receiver then lists the result. Preparing dialog 3 picks a lookup by track kind:
 * listener stats for a live stream, asset metadata for a bundled file, or metadata read from the
 * uri. Every path that reaches dialog 2 first sets all six track strings and trackInfoReady, which
 * onPrepareDialog reads.
 */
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
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio player screen: lists the playlist its PlaylistManager expands from this activity's track
 * arrays, plays a tapped track through AudioService and offers Track info on a long press. Dialog 3
 * (progress) starts the lookup, whose callbacks below fill the track fields and show dialog 2.
 */
public class Audioplayer_1605463386_4ca6313be3 extends AudioplayerScreen {
    /**
     * The six track strings are only read when dialog 2 is prepared. lastFailedUri holds the last
     * live stream whose stats request failed with code -3 or -1.
     */
    String lastFailedUri, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDetail;
    /**
     * onPrepareDialog fills dialog 2 only once this is true; it is set just before showDialog(2).
     */
    boolean trackInfoReady;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast itself carries nothing that is read here; the list comes from the
            // manager's current playlist.
            showPlaylist(Audioplayer_1605463386_4ca6313be3_PlaylistManager.getCurrentPlaylist());
        }
    };

    /**
     * Receives the stats for one live item, holding the activity and item so the fields can be
     * filled when the result comes.
     */
    static final class StatsCallback implements ShoutcastStatsTask.Callback {
        final Audioplayer_1605463386_4ca6313be3 activity;
        final AudioItem item;

        StatsCallback(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ListenerStats stats) {
            // Null or empty stats still lead to dialog 2, which then shows the title alone.
            showListenerStats(this.activity, this.item, stats);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 record the uri as failed. All other codes are ignored.
            if ((code == -3) || (code == -1))
                this.activity.lastFailedUri = uri;
        }
    }

    /**
     * Receives metadata for an asset or uri track. A null result leaves artist, album and year
     * empty, so showInfoLine hides those rows.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1605463386_4ca6313be3 activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo details) {
            // removeDialog both closes and drops dialog 3, so the next request builds a new one.
            this.activity.removeDialog(3);
            clearTrackInfoTask(this.activity);
            this.activity.trackTitle = this.item.title;
            if (details != null) {
                this.activity.trackArtist = details.artist;
                this.activity.trackAlbum = details.album;
                this.activity.trackYear = details.year;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            // Metadata lookups have no listener stats, so that row is hidden.
            this.activity.trackShoutcast = "";
            this.activity.trackDetail = this.item.description;
            // On the first lookup trackInfoView is still null and this does nothing; the new view
            // starts at the top anyway.
            scrollInfoToTop(this.activity);
            this.activity.trackInfoReady = true;
            clearTrackInfoItem(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Used for a live stream whose server failed before: shows the title and description without
     * asking the server again.
     */
    static final class ShowTitleOnly implements Runnable {
        final Audioplayer_1605463386_4ca6313be3 activity;
        final AudioItem item;

        ShowTitleOnly(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            clearTrackInfoTask(this.activity);
            // Here clearTrackInfoItem runs before the fields are filled, while TrackInfoCallback
            // calls it after setting the ready flag.
            clearTrackInfoItem(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackShoutcast = "";
            this.activity.trackDetail = this.item.description;
            scrollInfoToTop(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted when the asset file cannot be opened; dialog 2 is not shown in that case.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audioplayer_1605463386_4ca6313be3 activity;

        ShowInfoFailure(Audioplayer_1605463386_4ca6313be3 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Failure path: closes dialog 3 and shows a long toast.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a live stream's listener stats, or its title alone when there are none (as
     * Podcast33051.showTrackInfo).
     */
    static void showListenerStats(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item, ListenerStats stats) {
        activity.removeDialog(3);
        clearTrackInfoTask(activity);
        clearTrackInfoItem(activity);
        // Compared by reference, so only the very instance empty() returns counts as no stats. For
        // example, title "A" with server name "B" gives "A\n\nB", while an empty server name
        // leaves "A".
        boolean hasStats = (stats != null) && (stats != ListenerStats.empty());
        activity.trackTitle = item.title + ((hasStats && stats.getServerName().length() > 0) ? "\n\n" + stats.getServerName() : "");
        activity.trackShoutcast = hasStats ? activity.listenerLines(stats) : "";
        // Chained assignment sets all three to the empty string, which hides their rows.
        activity.trackArtist = activity.trackAlbum = activity.trackYear = "";
        activity.trackDetail = item.description;
        scrollInfoToTop(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    /** Scrolls the info dialog back to the top. */
    static void scrollInfoToTop(Audioplayer_1605463386_4ca6313be3 activity) {
        // trackInfoView exists only after dialog 2 has been created once.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Drops the running lookup. */
    static void clearTrackInfoTask(Audioplayer_1605463386_4ca6313be3 activity) {
        activity.trackInfoTask = null;
    }

    /** Drops the item waiting for its info. */
    static void clearTrackInfoItem(Audioplayer_1605463386_4ca6313be3 activity) {
        activity.trackInfoItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the expand starts, so the broadcast sent when expansion finishes has a
        // receiver.
        IntentFilter filter = new IntentFilter(Audioplayer_1605463386_4ca6313be3_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that is current when it handles the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Gives this screen's playlist its own key.
        builder.key = "Audioplayer_1605463386_4ca6313be3/playlist";
        Audioplayer_1605463386_4ca6313be3_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays (files, titles, descriptions and track types) go as resource ids, which
        // the manager reads to fill the current playlist.
        startService(new Intent(Audioplayer_1605463386_4ca6313be3_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1605463386_4ca6313be3_PlaylistManager.class)
                .putExtra(Audioplayer_1605463386_4ca6313be3_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1605463386_4ca6313be3_track_files)
                .putExtra(Audioplayer_1605463386_4ca6313be3_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1605463386_4ca6313be3_track_titles)
                .putExtra(Audioplayer_1605463386_4ca6313be3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1605463386_4ca6313be3_track_descriptions)
                .putExtra(Audioplayer_1605463386_4ca6313be3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1605463386_4ca6313be3_track_types));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a late broadcast cannot call showPlaylist on
        // a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is prepared on every show, so text left from the previous item is replaced
        // here.
        if ((id == 2) && trackInfoReady) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackTitle)
                    ? getString(R.string.track_has_no_title) : trackTitle);
            showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackDetail);
        } else if (id == 3) {
            // A live stream asks its server for listener stats, unless that server failed before;
            // an on-demand track reads its own metadata. ShowTitleOnly and ShowInfoFailure are
            // posted: this dialog is still being shown.
            AudioItem item = trackInfoItem;
            if (item.stream.isLive()) {
                if (item.uri.equals(lastFailedUri)) {
                    listView.post(new ShowTitleOnly(this, item));
                } else {
                    // Kept in trackInfoTask so cancelling dialog 3 cancels it as well.
                    trackInfoTask = new ShoutcastStatsTask(new StatsCallback(this, item));
                    trackInfoTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    // Joins folder and uri with a slash: folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3", and an empty folder leaves the uri as is.
                    AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                            ? item.uri : playlist.folder + "/" + item.uri);
                    trackInfoTask = new AssetInfoTask(new TrackInfoCallback(this, item));
                    trackInfoTask.execute(fd);
                } catch (IOException e) {
                    // If openFd fails no lookup starts, so the failure toast takes the place of
                    // dialog 2.
                    listView.post(new ShowInfoFailure(this));
                }
            } else {
                // Any other track has its metadata read from its uri.
                trackInfoTask = new MetadataInfoTask(new TrackInfoCallback(this, item));
                trackInfoTask.execute(item.uri);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1605463386_4ca6313be3_activity_title);
    }
}
