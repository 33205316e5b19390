/*
 * Base activity for the audio player screens, holding what they share. It binds to AudioService
 * from onStart to onStop. While bound, a tapped row hands the current playlist to the service and
 * starts a PLAY intent carrying the row's position. A long press offers one Track info item, which
 * records the chosen item and opens progress dialog 3. Subclasses start the lookup when that
 * dialog is prepared, then show info dialog 2, whose view is inflated here once and whose rows
 * showInfoLine toggles. Row positions match playlist indexes because showPlaylist builds the
 * titles in playlist order.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * What the two Audioplayer screens share: the bound AudioService, the list's Track info menu, the
 * info (2) and progress (3) dialogs. Each screen keeps its own playlist, its own track fields that
 * its lookup callbacks fill, and the lookup that dialog 3 starts.
 */
abstract class AudioplayerScreen extends AndromoActivity implements ServiceConnection {
    /**
     * The item whose info was asked for. A long press sets it before dialog 3 opens; cancelling
     * that dialog or a subclass callback clears it.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup started while dialog 3 is prepared, kept so that cancelling the dialog can cancel
     * it too.
     */
    RemoteInfoTask trackInfoTask;
    /**
     * Inflated only when dialog 2 is first created, so it stays null before that; code that may
     * run earlier must check it.
     */
    View trackInfoView;
    ListView listView;
    Playlist playlist;
    /**
     * Null while unbound, and taps on the list are ignored then.
     */
    AudioService audioService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = findViewById(R.id.audioplayer_list);
        // The row position doubles as the playlist index. The service is given the playlist first,
        // so the index refers to that playlist.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                startService(new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PLAY", null, this, AudioService.class)
                        .putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", position));
            }
        });
        // Registering makes a long press on a row call onCreateContextMenu below.
        registerForContextMenu(listView);
    }

    /** Shows the playlist's titles in the list. */
    void showPlaylist(Playlist expanded) {
        // Kept so that clicks and the context menu can map a row position back to its item.
        playlist = expanded;
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.itemAt(i).title);
        }
        // A new adapter replaces the old one each time a playlist arrives.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** A live stream's listener stats, one line each (as Podcast33051.showTrackInfo). */
    String listenerLines(ListenerStats stats) {
        // A nonzero online flag picks the online string. Five lines are joined with newlines and
        // no trailing one: status, current and unique listeners, peak, max, then bitrate.
        return getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, stats.bitrate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // below set and clear audioService.
        bindService(new Intent(this, AudioService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here because onServiceDisconnected is not called when the client unbinds itself.
        unbindService(this);
        audioService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is expected to be the service's ServiceBinder; the service itself is read
        // through its serviceRef.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioService = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only one item is added, so onContextItemSelected treats every selection as Track info.
        menu.add(R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu's position is a row position, which equals the playlist index.
        trackInfoItem = playlist.itemAt(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // Dialog 3 is prepared on every show, and that is where subclasses start the lookup for
        // trackInfoItem.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // These classes never remove dialog 2, so this one view is kept and refilled by the
            // subclass onPrepareDialog on each show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // The subclass callbacks call removeDialog(3), so a fresh progress dialog is built for
            // each lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // On back press, cancels the lookup if one was started and forgets both the task and
            // the item.
            progressDialog.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                trackInfoTask = null;
                trackInfoItem = null;
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows one heading, rule and text of the info dialog, or hides them when the text is empty. */
    void showInfoLine(int headingId, int lineId, int textId, String text) {
        // Null counts as empty too: a blank artist hides its heading, rule and text together.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audioplayer";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audioplayer_main);
    }
}
