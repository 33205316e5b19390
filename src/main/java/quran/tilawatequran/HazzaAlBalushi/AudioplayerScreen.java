package quran.tilawatequran.HazzaAlBalushi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What the two Audioplayer screens share: the bound AudioService, the list's Track info menu, the
 * info (2) and progress (3) dialogs. Each screen keeps its own playlist, its own track fields that
 * its $16-$19 callbacks fill, and the lookup that dialog 3 starts.
 */
abstract class AudioplayerScreen extends AndromoActivity implements ServiceConnection {
    AudioItem trackInfoItem;
    RemoteInfoTask trackInfoTask;
    View trackInfoView;
    ListView listView;
    Playlist playlist;
    AudioService audioService;

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(this);
        audioService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioService = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        trackInfoItem = playlist.itemAt(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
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
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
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
}
