/*
 * A second audio player screen that works as the one above with two differences. Dialog 2's
 * description row shows the track's uri rather than its description, and the broadcast action,
 * expand action and extra keys are written as string literals. onCreate registers for the
 * expanded-playlist broadcast, makes an empty keyed playlist current and starts the manager with
 * four resource arrays. Preparing dialog 3 picks listener stats, asset metadata or uri metadata by
 * track kind. Each result path fills the track fields, sets trackInfoLoaded and shows dialog 2.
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
public class Audioplayer_1605463402_b3e7ea5cb9 extends AudioplayerScreen {
    /**
     * trackUrl fills the description row. lastFailedUri holds the last live stream whose stats
     * request failed with code -3 or -1, so later requests for it skip the server.
     */
    String lastFailedUri, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackUrl;
    /**
     * onPrepareDialog fills dialog 2 only once this is true; each result path sets it right before
     * showDialog(2).
     */
    boolean trackInfoLoaded;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list comes from the manager's current playlist, not from the intent.
            showPlaylist(Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.getCurrentPlaylist());
        }
    };

    /**
     * Receives the stats for one live item, holding the activity and item until the result
     * arrives.
     */
    static final class StatsCallback implements ShoutcastStatsTask.Callback {
        final Audioplayer_1605463402_b3e7ea5cb9 activity;
        final AudioItem item;

        StatsCallback(final Audioplayer_1605463402_b3e7ea5cb9 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(final String uri, final int statusCode) {
            // Only status codes -3 and -1 record the uri on the activity. All other errors are
            // ignored.
            if (statusCode == -3 || statusCode == -1) {
                activity.lastFailedUri = uri;
            }
        }

        @Override
        public final void onResult(final ListenerStats statistics) {
            // Null or empty stats still reach dialog 2, which then shows the title alone.
            showListenerStats(activity, item, statistics);
        }
    }

    /**
     * Receives metadata for an asset or uri track. A null result leaves artist, album and year
     * empty, and showInfoLine hides those rows.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1605463402_b3e7ea5cb9 activity;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1605463402_b3e7ea5cb9 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // removeDialog closes and drops dialog 3, so the next request builds a new progress
            // dialog.
            activity.removeDialog(3);
            clearTrackInfoTask(activity);
            activity.trackTitle = item.title;

            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackYear = info.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }

            // Metadata lookups carry no listener stats, so that row is hidden.
            activity.trackShoutcast = "";
            activity.trackUrl = item.uri;
            // Does nothing on the first lookup, before dialog 2's view has been inflated.
            scrollInfoToTop(activity);
            activity.trackInfoLoaded = true;
            clearTrackInfoItem(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Used for a live stream whose server failed before: shows the title and uri without asking
     * again.
     */
    static final class ShowTitleOnly implements Runnable {
        final Audioplayer_1605463402_b3e7ea5cb9 activity;
        final AudioItem item;

        ShowTitleOnly(final Audioplayer_1605463402_b3e7ea5cb9 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            clearTrackInfoTask(activity);
            // Here the item is cleared before the fields are filled; TrackInfoCallback clears it
            // after setting the loaded flag.
            clearTrackInfoItem(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackUrl = item.uri;
            scrollInfoToTop(activity);
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the asset file cannot be opened; no info dialog follows.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audioplayer_1605463402_b3e7ea5cb9 activity;

        ShowInfoFailure(final Audioplayer_1605463402_b3e7ea5cb9 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a long toast.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a live stream's listener stats, or its title alone when there are none (as
     * Podcast33051.showTrackInfo). The description slot holds the item's URL, as in
     * TrackInfoCallback and ShowTitleOnly.
     */
    static void showListenerStats(Audioplayer_1605463402_b3e7ea5cb9 activity, AudioItem item, ListenerStats stats) {
        activity.removeDialog(3);
        clearTrackInfoTask(activity);
        clearTrackInfoItem(activity);
        // A reference comparison: only the instance empty() returns counts as no stats. Title "A"
        // with server name "B" gives "A\n\nB"; an empty server name leaves "A".
        boolean hasStats = (stats != null) && (stats != ListenerStats.empty());
        activity.trackTitle = item.title + ((hasStats && stats.getServerName().length() > 0) ? "\n\n" + stats.getServerName() : "");
        activity.trackShoutcast = hasStats ? activity.listenerLines(stats) : "";
        // One chained assignment sets all three to the empty string, hiding their rows.
        activity.trackArtist = activity.trackAlbum = activity.trackYear = "";
        activity.trackUrl = item.uri;
        scrollInfoToTop(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    /** Scrolls the info dialog back to the top. */
    static void scrollInfoToTop(Audioplayer_1605463402_b3e7ea5cb9 activity) {
        // trackInfoView exists only after dialog 2 has been created once.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Drops the running lookup. */
    static void clearTrackInfoTask(Audioplayer_1605463402_b3e7ea5cb9 activity) {
        activity.trackInfoTask = null;
    }

    /** Drops the item waiting for its info. */
    static void clearTrackInfoItem(Audioplayer_1605463402_b3e7ea5cb9 activity) {
        activity.trackInfoItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This literal action must match the manager's expanded-playlist broadcast. Registering
        // before the expand starts means the finishing broadcast has a receiver.
        IntentFilter filter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager expands the playlist that is current when it handles the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Gives this screen's playlist its own key.
        builder.key = "Audioplayer_1605463402_b3e7ea5cb9/playlist";
        Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four extras hand the manager the resource ids of the files, titles, descriptions and
        // track types arrays.
        startService(new Intent("quran.tilawatequran.HazzaAlBalushi.Audioplayer_1605463402_b3e7ea5cb9.PlaylistManager.action.EXPAND",
                null, this, Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.class)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_files)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_titles)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_descriptions)
                .putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1605463402_b3e7ea5cb9_track_types));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a late broadcast cannot reach a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of dialog 2, so the previous item's text is replaced.
        if ((id == 2) && trackInfoLoaded) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackTitle)
                    ? getString(R.string.track_has_no_title) : trackTitle);
            showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackUrl);
        } else if (id == 3) {
            // A live stream asks its server for listener stats, unless that server failed before;
            // an on-demand track reads its own metadata. ShowTitleOnly and ShowInfoFailure are
            // posted: this dialog is still being shown.
            AudioItem item = trackInfoItem;
            if (item.stream.isLive()) {
                if (item.uri.equals(lastFailedUri)) {
                    listView.post(new ShowTitleOnly(this, item));
                } else {
                    // Kept in trackInfoTask so that cancelling dialog 3 cancels it too.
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
                    // If openFd fails no lookup starts, and the failure toast takes the place of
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
        return getString(R.string.Audioplayer_1605463402_b3e7ea5cb9_activity_title);
    }
}
