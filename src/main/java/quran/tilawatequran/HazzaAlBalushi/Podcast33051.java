/*
 * Shows a list of audio tracks and lets the user play, download, share or inspect them, or set
 * them as system sounds, by sending intents to bound services or calling them. The playlist is
 * either built in place from resource arrays or loaded, expanded and saved by a playlist manager
 * service. That service answers with local broadcasts, which swap in the new playlist, align it
 * with the audio service and refresh the adapter. onStart binds the audio and cache services and
 * registers four receivers, and onStop unbinds and unregisters them again. Context menu entries
 * carry an action in their group id and a track index in their item id.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter reports item clicks, context menu requests and its data and cache events back
 * through these interfaces. refreshAdapter passes the activity itself three times when it creates
 * the ItemEvents adapter.
 */
public class Podcast33051 extends AndromoActivity
        implements View.OnClickListener,
        ListListeners.ItemClickListener,
        ListListeners.ContextMenuListener,
        ItemEvents.AdapterDataListener,
        ItemEvents.CacheStatusListener {
    /**
     * Static, so every instance of this activity sees the same value. onCreateContextMenu offers
     * the two download entries only when it is true, and only for a remote item whose cache status
     * is startable.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances and asked by isParentReachable, with the "material" argument,
     * whether up-navigation to a parent screen is possible.
     */
    private static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume the stored ringtone request.
     */
    private static final int REQUEST_WRITE_PERMISSIONS = 50;
    /**
     * Each value serves both as the runtime-permission request code and as the type argument of
     * setRingtoneWithPermission. onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1, NOTIFICATION_PERMISSION_REQUEST = 2, ALARM_PERMISSION_REQUEST = 3;
    /**
     * Ids for the managed dialogs. ID_TRACK_INFO_PROGRESS is shown first, and its preparation
     * starts the lookup; when the lookup ends, showTrackInfo swaps it for ID_TRACK_INFO.
     */
    private static final int ID_TRACK_INFO = 2, ID_TRACK_INFO_PROGRESS = 3;

    /**
     * Every playlist installed by PlaylistManagerReceiver gets this repeat mode, overriding the
     * mode it was saved with. The repeat button in onClick also falls back to it when there is no
     * playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Wraps the play intent so AudioService can be started later, for example by the cache service
     * once a download completes. Callers pass a fresh IdGenerator id as requestCode. With flags 0,
     * a PendingIntent matching an earlier one in action, component and request code would be
     * handed back with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
        return PendingIntent.getService(
                context, requestCode, createPlayIntent(context, playlist, trackIndex, notificationTitle), 0
        );
    }

    /**
     * Builds the play action for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager prefix, and the title when it is
     * non-empty. It also nests a pending LOAD intent for the saved playlist file, so whoever fires
     * the play intent can also trigger loading of that file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle) {
        Intent playIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYLIST_MANAGER_PREFIX", Podcast33051_PlaylistManager.getPackagePrefix());
        if (notificationTitle != null && ! notificationTitle.isEmpty()) {
            playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TITLE", notificationTitle);
        }
        // The load intent asks for the same JSON file that loadPlaylist and savePlaylist use. Its
        // PendingIntent takes a new id on every call, so two play intents never share one load
        // PendingIntent.
        Intent loadIntent = Podcast33051_PlaylistManager.createLoadIntent(context, "Podcast33051_playlist.json");
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        playIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Lower-cases the type label and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item as the title, then an optional parenthesised list of artist,
     * album and date, then the URI. Example: title "T", artist "A", no album and a date string
     * give "T (A, <short date>) <uri>". Without a title, only the URI is used, or an empty string
     * if the URI is empty too. The result always passes through the R.string.listening_to format,
     * including when audioItem is null.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDetails = "";
        if (audioItem != null) {
            String title = audioItem.title,
                    artist = audioItem.artist,
                    album = audioItem.album,
                    date = audioItem.date;
            if (title != null && title.length() > 0) {
                itemDetails = title;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    itemDetails += " (";
                    if (hasArtist) {
                        itemDetails += artist;
                        if (hasAlbum) {
                            itemDetails += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed, then formatted for the device
                            // locale as an abbreviated date only, with no time. The same
                            // formatting is repeated in the album-only and date-only branches.
                            Date parsed = DateParser.parse(date);
                            itemDetails += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        itemDetails += album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            itemDetails += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date parsed = DateParser.parse(date);
                        itemDetails += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemDetails += ")";
                }
                // Inside this branch itemDetails starts with a non-empty title, so the space
                // separator before the URI is always added.
                if (itemDetails.length() > 0) {
                    itemDetails += " ";
                }
                itemDetails += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemDetails = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDetails);
    }

    /**
     * They hold a ringtone request while a permission prompt or the settings screen is in front.
     * Group is one of the three request codes and item is a track index; -1 in both means nothing
     * is pending. Every cancel, denial and completion path resets both.
     */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1;

    /**
     * Stores the request first, so it can be finished after a permission round-trip. Without
     * storage permission it either shows a rationale dialog or asks directly, using type as the
     * request code, and returns; onRequestPermissionsResult then completes the request. With
     * permission it calls setAsRingtone at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int pos) {
        pendingPermissionGroup = type;
        pendingPermissionItem = pos;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.content.DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionGroup was set to type just above, so
                                        // the request code equals the one a direct request would
                                        // use.
                                        ActivityCompat.requestPermissions(Podcast33051.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // A type other than the three request codes falls through without action, and the pending
        // state is still cleared.
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionGroup = pendingPermissionItem = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing timeLimitMsec as the
     * MAX_AGE_MILLISECS extra. onCreate passes one day or 0, and onRestart passes one day. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long timeLimitMsec) {
        Intent loadPlaylistIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.action.LOAD", null, this, Podcast33051_PlaylistManager.class);
        loadPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", "Podcast33051_playlist.json");
        loadPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMsec);
        startService(loadPlaylistIntent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch calls cancelListener instead, so callers must reset their
     * state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Runs as the lookup task's callback. It clears the task fields first, so a later cancel in
     * onDestroy or on the progress dialog no longer touches a finished task. UI work is posted to
     * handler, which belongs to the main thread. It fills the track-info fields, leaving artist,
     * album and year empty, and then swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTaskRef = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(ID_TRACK_INFO_PROGRESS);
                    String serverInfo = "";
                    // When stats are present, the server name goes on its own paragraph under the
                    // title. Example: title "T" and server "S" give "T", a blank line, then "S".
                    // An empty server name leaves the title alone.
                    if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (listenerStats.getServerName().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + listenerStats.getServerName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds five stat lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate. No separator follows the last line.
                        serverInfo = getString(listenerStats.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        serverInfo += getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners,
                                listenerStats.uniqueListeners) + newLine;
                        serverInfo += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine;
                        serverInfo += getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine;
                        serverInfo += getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = serverInfo;
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(ID_TRACK_INFO);
                    isNotLastFailedUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * The description's scroll offset. onSaveInstanceState stores it and onPrepareDialog scrolls
     * back to it, so the dialog keeps its place across recreation.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the view
     * only while it is set, and it is saved in the state bundle.
     */
    boolean trackInfoShowing;
    /**
     * Restored from the saved state bundle. isNotLastFailedUri compares against it to decide
     * whether a live stream's stats are requested again.
     */
    volatile String lastFailedUri;
    private String statusText;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is in front
     * and is saved as a Parcelable, so a recreated activity knows a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared by showTrackInfo when the task reports back.
     */
    RemoteInfoTask trackInfoTaskRef;

    /**
     * True only for a non-null URI that differs from lastFailedUri. While lastFailedUri is null,
     * every non-null URI passes.
     */
    private boolean isNotLastFailedUri(String uri) {
        return (uri != null && ! uri.equals(lastFailedUri));
    }

    /**
     * Keeps the text in statusText, so it survives recreation through the state bundle. The title
     * view is looked up lazily and may be absent, hence the null check. playTrack and onStop reset
     * titleView, so the next call looks it up again.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stores the request, then asks the user to grant write-settings access. OK opens the system
     * screen for this package, and onActivityResult with REQUEST_WRITE_PERMISSIONS re-enters
     * setRingtoneWithPermission with the stored values. Cancel, negative or dismissal drop the
     * request.
     */
    private void requestWriteSettingsPermission(int groupId, int pos) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = pos;
        android.content.DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setSettingsIntent.setData(Uri.parse("package:quran.tilawatequran.HazzaAlBalushi"));
                                startActivityForResult(setSettingsIntent, REQUEST_WRITE_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play action for
     * position. If the cache holds saved progress for the item, it is passed as SEEK_TO, so
     * playback resumes there; for example, progress 42000 adds SEEK_TO 42000, while -1 adds
     * nothing. Nothing is sent when the adapter has no item at that position or the service is not
     * connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist, so a position the adapter does
        // not know yields null and nothing plays.
        ItemEvents adapter = (ItemEvents) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position)
                : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.prepare(true);
            Intent actionPlayIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            actionPlayIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int progress = cacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    actionPlayIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_TO", progress);
                }
            }
            startService(actionPlayIntent);
            // Forces showStatusText to look the title view up again.
            titleView = null;
            // When not bound, the same play intent is used to bind. audioBindRequested keeps
            // onStart from binding a second time before the connection arrives.
            if (! audioBound) {
                audioBindRequested = true;
                bindService(actionPlayIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the preconditions in order: external storage mounted, playlist present, valid index,
     * not a live stream, and a cellular radio for the phone ringtone type. Each failure shows its
     * own toast. On success the item, the playlist folder and the type go to SetRingtoneService,
     * which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.hasIndex(position)
                        ? playlist.itemAt(position)
                        : null);
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((! hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Its only caller, setAsRingtone, always
     * gets one of the three constants, so the exception marks a type added without a string.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Each run flips the time view between visible and invisible. When the view has not been
     * looked up yet, timeBlinkOn is left unchanged, so the phase starts over once the view exists.
     * When the runnable runs is decided by BlinkScheduler.
     */
    private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = ! timeBlinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The manager gets an empty template playlist with this activity's key, manual expansion, play
     * order, repeat off and episode class, then the EXPAND action with the ids of the four track
     * resource arrays. SAVE_AFTER_EXPANDING asks it to write the result to the same file
     * loadPlaylist reads. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33051_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast33051/podcast_playlist_4";
        builder.expansion = Playlist.ExpansionMode.MANUAL;
        builder.playOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "quran.tilawatequran.HazzaAlBalushi.Podcast33051_Episode";
        // The template goes to the service through a static slot on the manager, not through the
        // intent, so it must be set before startService.
        Podcast33051_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33051_track_files);
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33051_track_titles);
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33051_track_descriptions);
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33051_track_types);
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", "Podcast33051_playlist.json");
        expandPlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Passes the current playlist through the manager's static slot and asks for it to be written
     * to the shared JSON file. onStop calls it for manager-backed playlists, and PLAYLIST_LOADED
     * saves the freshly loaded one.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.action.SAVE", null, this, Podcast33051_PlaylistManager.class);
        savePlaylistIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.FILENAME", "Podcast33051_playlist.json");
        Podcast33051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Opens the episode screen for the clicked track; negative indexes are ignored. The playlist
     * is handed over through the manager's static slot, because the intent carries only the index.
     * CLEAR_TOP reuses an episode screen already on the stack, and the start goes through
     * ActivityTracker.runAfterAd.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent activityIntent = new Intent(this, Podcast33051_Episode.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("TRACK_INDEX", index);
        Podcast33051_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityTracker.runAfterAd(this, new ActivityStarter(this, activityIntent));
    }

    /**
     * The group id is the action code and the item id is the track index, which
     * onContextItemSelected decodes. Remote, non-local items not yet in the cache get download and
     * stream entries. Other items get play controls based on the playlist's playback state. Share
     * does not depend on the cache service, and nothing is added for an index outside the
     * playlist.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.hasIndex(itemIndex)) {
            AudioItem audioItem = playlist.itemAt(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // True only when the service holds this playlist and the long-pressed item is its
                // current track.
                boolean itemMatches = (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(itemIndex));
                if ((audioItem != null)
                        && audioItem.isRemote() && (! audioItem.isLocal()) && (! cacheService.isReady(audioItem.uri))) {
                    // Download and play is left out while the item is already streaming, and only
                    // plain download remains.
                    if (downloadsEnabled && isStartable(cacheService.getStatus(audioItem.uri))) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(audioItem.uri)) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (isStreamable(cacheService.getStatus(audioItem.uri))) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    if (itemMatches) {
                        if (audioService.isPlaying()) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears while playing or paused. Rewind then depends on the
                        // service's live position. When the service is idle, the position saved in
                        // the cache decides instead.
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getProgress(audioItem.uri) > 0) {
                                menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch covers cached, local or non-remote items. Play is hidden only
                    // when this exact track is playing, so another track can always be started.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (! itemMatches || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (itemMatches) {
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items whose download is complete in the cache.
                    if ((audioItem != null) && cacheService.isReady(audioItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False when the cache service is not bound, so nothing shows as downloading before the
     * connection arrives.
     */
    private boolean isDownloading(String uri) {
        return (cacheService != null) && (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Download can start from any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
     * never while the cache service is unbound.
     */
    private boolean isStartable(CacheItem.CacheState status) {
        return (cacheService != null) && (status != CacheItem.CacheState.QUEUED)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Streaming is offered from any status except STREAMING, DOWNLOADING, DOWNLOADED and PLAYING,
     * and never while the cache service is unbound.
     */
    private boolean isStreamable(CacheItem.CacheState status) {
        return (cacheService != null) && (status != CacheItem.CacheState.STREAMING)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation through the
     * state bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for playlists that go
     * through the manager.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist is loaded, expanded and saved through the manager service. onStop
     * saves only in that case, and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready.
     * refreshAdapter and the audio connection clear it once consumed.
     */
    private boolean autoPlayPending, retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by refreshAdapter or by the audio connection, whichever sees the service
     * first.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView titleView;
    private int toolbarSwatch;
    int activityIndex = -1;
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast repeatToast = null;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;
    /**
     * A bound flag and a requested flag per service keep onStart and playTrack from binding twice
     * while a connection is pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * These flags gate the ringtone, notification, alarm and share actions in the context menu,
     * and the share entry in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private boolean timeBlinkOn = false;

    /**
     * The result code is not used; canWriteSettings is checked directly after the settings screen
     * closes. If access is now granted, the stored request continues, and it may still ask for
     * storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSIONS:
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                        setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play uses the playlist's current index, or 0 without a
     * playlist. Prev and next go to the service only while it plays this playlist. Otherwise they
     * just move this playlist's cursor and redraw the list, so the choice takes effect on the next
     * play.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent actionPlayIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    actionPlayIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TRACK_INDEX", ((playlist != null) ? playlist.currentIndex() : 0));
                    actionPlayIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
                    startService(actionPlayIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent actionPauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(actionPauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent actionStopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionStopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent actionPrevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(actionPrevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent actionNextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(actionNextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                switch ((playlist != null) ? playlist.repeatMode : getDefaultRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateContextMenu; -1 and unknown groups go to the
     * base class. Groups 1 to 3 first need write-settings access, on API 23 and up, then storage
     * permission. Each step may leave the screen and come back through onActivityResult or
     * onRequestPermissionsResult.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }
                case 2: { // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }
                case 3: { // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // itemAt is called without a hasIndex check here and in the cases
                            // below. The index is the one the menu was built for.
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, TitleHelper.getTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only stores the item and shows the progress dialog. onPrepareDialog then starts
                // the lookup task for it.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(ID_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Live streams are skipped. The cache service gets a play PendingIntent with a
                // fresh request code to fire once the file is downloaded. When the cache service
                // is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY extras,
                // which also starts the service.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (! audioItem.stream.isLive()) {
                                int requestCode = IdGenerator.nextId();
                                PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Like download and play but without autoplay, and again only for remote, non-live
                // items.
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (! audioItem.stream.isLive()) {
                                Intent downloadIntent = null;
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false);
                                } else {
                                    downloadIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream and play run the same path. The menu offers one or the other depending on
                // cache state, and playTrack resumes from saved progress either way.
                case 14: // stream
                case 15: { // play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen index is the service's current track of
                // this playlist. Entries from a stale menu do nothing.
                case 16: { // pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.prepare(true);
                        Intent actionPauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(actionPauseIntent);
                    }
                    break;
                }
                case 17: { // stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.prepare(true);
                        Intent actionStopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(actionStopIntent);
                    }
                    break;
                }
                // For the service's current track, playback seeks to 0 and the stored progress is
                // reset. For any other track, only the stored progress is reset, which needs the
                // cache service. The list is redrawn only if something changed.
                case 18: { // rewind
                    boolean updated = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.prepare(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the cached file directly, or through a DELETE intent when the cache
                // service is not bound. The DELETED broadcast then shows a toast if the URI is in
                // this playlist.
                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            Intent deleteIntent = null;
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                deleteIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores track-info and menu state, and reads the autoplay index. If the
     * manager is idle, the resource check decides the source: manager-backed playlists are loaded
     * from the saved file, and others are built in place and shown at once. If the manager is
     * busy, the restored flags are kept and its answer arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingTrackInfo = (savedInstanceState != null) && savedInstanceState.getBoolean("ShowingTrackInfo");
        setToolbarTitle(R.string.Podcast33051_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = TitleHelper.activityIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was still running when the activity was destroyed.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (! Podcast33051_PlaylistManager.isLoadingOrExpanding(this)) {
            // The result decides whether this playlist goes through the manager for loading,
            // expanding and saving, or is built from the arrays every time.
            playlistExpandable = Playlist.matchesResources(this, R.array.Podcast33051_track_types, R.array.Podcast33051_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a normal start, cached playlist data up to one day old is accepted. When track
                // info was showing or a track-info request was in flight, the age limit is 0
                // instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast33051/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast33051_track_files, R.array.Podcast33051_track_titles, R.array.Podcast33051_track_descriptions, R.array.Podcast33051_track_types);
                resourceBuilder.expansion = Playlist.ExpansionMode.MANUAL;
                resourceBuilder.playOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeClassName = "quran.tilawatequran.HazzaAlBalushi.Podcast33051_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A fresh start has no restored flags, so they are computed. After recreation the
            // saved values stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.matchesResources(this, R.array.Podcast33051_track_types,
                                R.array.Podcast33051_track_files);
            }
            if (Podcast33051_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
        // Stores the display's current rotation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info view is kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset. OK and cancel both clear trackInfoShowing, so the dialog does not come back after
     * recreation. Cancelling the progress dialog stops the task and removes the dialog, so the
     * next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            case ID_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Yields SEQUENTIAL, as the local starts non-null. expandPlaylist, onCreate and
     * PlaylistManagerReceiver all stamp this order on new playlists.
     */
    private Playlist.PlayOrder getPlaybackOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            playOrder = ((playlist != null) ? playlist.playOrder
                    : ((audioService != null) ? audioService.getPlayOrder() : Playlist.PlayOrder.SEQUENTIAL));
        }
        return playOrder;
    }

    /**
     * Applies the mode to the service and the playlist and persists its enum name under
     * REPEAT_MODE. commit writes synchronously. A null or empty message skips the toast, which the
     * options menu uses. One Toast is reused, so quick taps replace its text instead of queueing
     * several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("quran.tilawatequran.HazzaAlBalushi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            if (repeatToast == null) {
                repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (repeatToast != null) {
                repeatToast.setText(toast);
                repeatToast.show();
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so posts run on the UI thread.
     * Task callbacks use it to update dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Share stays only when shareMenuShown is set. Refresh stays only when refreshNeeded is set,
     * and its item is kept for startRefreshAnimation. A refresh requested before the menu existed
     * starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not fire after destruction. Unbinding has
     * already happened in onStop; here the service reference is only dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Go-to-current opens the episode screen only when the service plays this playlist and has a
     * current index; otherwise a toast says there is none. The repeat entries count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean gotoCurrent = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                    int current = playlist.currentIndex();
                    if (isSameAs && (current != -1)) {
                        Intent episodeIntent = new Intent(this, Podcast33051_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", current);
                        Podcast33051_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        gotoCurrent = true;
                    }
                }
                if (! gotoCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The share text is built from the first available source: the service's track title
            // plus URI, then describeItem of this playlist's current item, then the activity
            // title. Example: the service plays "T" at uri U, giving the listening_to text for
            // "T", a space, and U.
            case R.id.share: {
                Intent shareIntent = null;
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    shareText = describeItem(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleHelper.getTitle(this, activityIndex));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // The scroll position is saved first, because a new playlist redraws the list. The
            // expansion result arrives later through PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent actionStopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionStopIntent);
                }
                consumed = true;
                break;
            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so reloads and returns restore it.
     * retainingInstance goes back to false.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the five sections hides its heading, divider line and text when
     * its value is empty. For the progress dialog, this is where the lookup task starts. It runs
     * on every showDialog call, not only the first.
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading),
                            line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted, so it runs after layout, when the text height
                            // is known. A scroll before layout would be clamped to 0.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // The task type depends on the item: live streams get a stats task on the URI, assets
            // get an AssetInfoTask on an open file descriptor, and anything else gets a
            // MetadataInfoTask on the URI. Each callback replaces null stats with the empty stats
            // before calling showTrackInfo.
            case ID_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A live stream asks the server for listener stats unless its URI is recorded
                    // in lastFailedUri. Recorded URIs show the dialog with empty stats.
                    if (audioItem.stream.isLive()) {
                        if (isNotLastFailedUri(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            RemoteInfoTask.Callback infoCallback = new RemoteInfoTask.Callback() {
                                @Override
                                public void gotInfo(ListenerStats lStats) {
                                    showTrackInfo(audioItem, ((lStats != null) ? lStats
                                            : ListenerStats.empty()));
                                }
                            };
                            trackInfoTaskRef = new ShoutcastStatsTask(infoCallback);
                            trackInfoTaskRef.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        RemoteInfoTask.Callback infoCallback = new RemoteInfoTask.Callback() {
                            @Override
                            public void gotInfo(ListenerStats lStats) {
                                showTrackInfo(audioItem, ((lStats != null) ? lStats
                                        : ListenerStats.empty()));
                            }
                        };
                        if (audioItem.isAsset()) {
                            trackInfoTaskRef = new AssetInfoTask(infoCallback);
                            try {
                                String filename = audioItem.uri;
                                // Asset items are opened relative to the playlist folder when one
                                // is set. A playlist still loading (after recreation) has none yet.
                                if ((playlist != null) && (playlist.folder != null) && (! "".equals(playlist.folder))) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                // If the asset cannot be opened, the lookup is abandoned. The
                                // progress dialog is removed on the UI thread and the URI is shown
                                // as status text.
                                AssetFileDescriptor assetFD = getAssets().openFd(filename);
                                trackInfoTaskRef.execute(assetFD);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTaskRef = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(ID_TRACK_INFO_PROGRESS);
                                            showStatusText(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTaskRef = new MetadataInfoTask(infoCallback);
                            trackInfoTaskRef.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, for example after recreation with none saved, the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(ID_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Uses the same test as the go-to-current handler: this playlist is the service's and has a
     * current index.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean canGotoCurrent = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.currentIndex();
                if (isSameAs && (current != -1)) {
                    canGotoCurrent = true;
                }
            }
            menuItem.setVisible(canGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, the stored item is set for the type given by the request code. Denial, or an
     * empty result from an interrupted prompt, does nothing. The stored request is cleared in
     * every case, so a stale item cannot be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = pendingPermissionItem = -1;
    }

    /**
     * Runs only for manager-backed playlists. The manager's saved status picks the action:
     * EXPANDED expands again, SAVED reloads the file with a one-day limit, and any other status
     * keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.refresh();
            PlaylistStatus status = Podcast33051_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set while the activity is being recreated for a configuration change. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The interrupted item is saved only when a lookup is
     * running, so its absence means none.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The assignment keeps the field in line with what is saved.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play-mode preference, binds the audio service (bind only, no start), and starts
     * and then binds the cache service, so the cache service keeps running after unbinding. When
     * the cache service is still bound, its files are reloaded instead. Each receiver is
     * registered only if its field is null, and onStop nulls them after unregistering.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio player.
        if ((! audioBound) && (! audioBindRequested)) {
            audioBindRequested = true;
            Intent streamIntent = new Intent("quran.tilawatequran.HazzaAlBalushi.audio.action.START", null, this, AudioService.class);
            streamIntent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 2);
            bindService(streamIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Send intent to start the audio cache, then bind to it.
        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            Intent intent = new Intent("quran.tilawatequran.HazzaAlBalushi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // The shared cache file is selected first, then this activity's file is merged in. The
            // LOADED broadcast for either name starts a cache sync.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast33051_cache.dat");
        }

        // Register for AudioCacheService broadcasts.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Register for AudioService broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for SetRingtoneService broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for PlaylistManager broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the sync task and unbinds the audio service. The cache save is requested while cacheService
     * is still set, before it is unbound and nulled. Then all four receivers are unregistered, the
     * views are dropped and the refresh spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (! Podcast33051_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = audioBindRequested = false;
        }
        ItemEvents adapter = (ItemEvents) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter loses its cache reference before the service is unbound, so it stops
            // reading from a service that may go away.
            adapter.setCacheApi(null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = cacheBindRequested = false;
            cacheService = null;
        }

        // Release receivers.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int color) {
        // -1 means no swatch was found, and the previous value is kept.
        if (vibrantSwatch != -1) {
            toolbarSwatch = vibrantSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the first fully visible row, using 0 when none is fully visible, plus the playback
     * state name and current index, to this activity's private preferences. restoreScrollPosition
     * reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) visiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as all three listeners. Later calls only swap
     * in the playlist and, when bound, the cache service. After restoring the scroll, autoplay
     * runs: an explicit track takes priority over a pending track 0. Either plays only if the
     * service is loading or paused on a different playlist. The explicit index is consumed either
     * way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemEvents(this, this, this, playlist, cacheService));
        } else {
            ItemEvents itemEvents = (ItemEvents) recyclerView.getAdapter();
            if (itemEvents != null) {
                itemEvents.setPlaylist(playlist);
                if (cacheService != null) {
                    itemEvents.setCacheApi(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && (! isSame))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && (! isSame))) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the return leaves autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Carries the service's current position and playback state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. If the service has no
        // playlist, it simply gets the new one. If the service holds a different playlist, not one
        // that isSameAs the new one, the method returns and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.checkState();
                if (! prevPlaylist.isEqualTo(playlist)) {
                    if (! prevPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if the service's playlist still has the playing item
                    // there. Otherwise the playing item is looked up in the new playlist, first by
                    // item and then by URI. Example: old index -1, and the current item's URI is
                    // at 5 in the new list, so the cursor moves to 5. A miss gives -1, which
                    // hasIndex rejects, so the cursor stays.
                    int prevPosition = prevPlaylist.currentIndex();
                    if ((prevPosition == -1)
                            || ! AudioItem.areSame(prevPlaylist.itemAt(prevPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            prevPosition = newPlaylist.indexOf(currentTrack);
                            if (prevPosition == -1) {
                                prevPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            prevPosition = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(prevPosition)) {
                        newPlaylist.setCurrentIndex(prevPosition);
                    }
                }
                // The playback state is copied even when the lists compare equal, so the adapter
                // shows the service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call replaces the field with a new task. onStop cancels the task the field holds.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Without the menu item, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings check is skipped and counts as granted.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio. Only an explicit PHONE_TYPE_NONE
        // blocks the phone ringtone type.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The time view is looked up lazily, because it may not exist when updates start.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Brings each track's cache state in line with the network and the player in the background.
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) result;
            if (! isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the activity's fields on the main thread while this runs,
            // so it works on the services bound when it started.
            final AudioCacheService cacheService = Podcast33051.this.cacheService;
            final AudioService audioService = Podcast33051.this.audioService;
            boolean changed = false;
            if (playlist != null) {
                if (cacheService != null) {
                    boolean isWifiAvailable = NetworkState.isWifiConnected(),
                            isOnlineAllowed = NetworkState.isOnlineAllowed();
                    if (audioService != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        AudioItem nowPlayingItem = (playing ? audioService.getCurrentItem() : AudioItem.empty());
                        // The loop checks isCancelled on each track, so onStop can end a long sync
                        // early.
                        for (int index = 0, numTracks = playlist.size(); (index < numTracks) && (! isCancelled());++index) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                boolean currentlyPlaying = audioItem.matches(nowPlayingItem);
                                if (cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = cacheService.getItem(uri);
                                    // A pinned item stays pinned only while Wi-Fi is connected and
                                    // its local file exists. An unpinned downloaded item is pinned
                                    // under the same test, or reset to NONE. Example: a downloaded
                                    // track with Wi-Fi off ends up NONE, and the list redraws.
                                    if (cacheItem.pinned) {
                                        boolean canPin = (isWifiAvailable
                                                && (cacheService != null) && (cacheItem.uri != null)
                                                && (cacheItem.uri.length() > 0)
                                                && new File(cacheService.getLocalPath(cacheItem.uri)).exists());
                                        if (! canPin) {
                                            cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPin = (isWifiAvailable
                                                && (cacheService != null) && (cacheItem.uri != null)
                                                && (cacheItem.uri.length() > 0)
                                                && new File(cacheService.getLocalPath(cacheItem.uri)).exists());
                                        if (canPin) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued remote, non-live items are restarted when online use
                                    // is allowed. A PLAYING or STREAMING mark left on a track that
                                    // is no longer current becomes STOPPED.
                                    if (isOnlineAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                        if (audioItem.isRemote() && (! audioItem.stream.isLive())) {
                                            cacheService.startDownload(audioItem.uri, false);
                                        }
                                    } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (! (playing && currentlyPlaying))) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                // The current track's mark follows the service: STREAMING or
                                // PLAYING while it plays, depending on the source, and PAUSED
                                // while paused.
                                if (playing && currentlyPlaying) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without an audio service, only the pin and download checks run, and no
                        // play state is touched.
                        for (int index = 0, tracks = playlist.size(); (index < tracks) && (! isCancelled()); ++index) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                if (cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = cacheService.getItem(uri);
                                    if (cacheItem.pinned) {
                                        boolean canPin = (isWifiAvailable
                                                && (cacheService != null) && (cacheItem.uri != null)
                                                && (cacheItem.uri.length() > 0)
                                                && new File(cacheService.getLocalPath(cacheItem.uri)).exists());
                                        if (! canPin) {
                                            cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canPin = (isWifiAvailable
                                                && (cacheService != null) && (cacheItem.uri != null)
                                                && (cacheItem.uri.length() > 0)
                                                && new File(cacheService.getLocalPath(cacheItem.uri)).exists());
                                        if (canPin) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Both LOADED and EXPANDED install the manager's current playlist with the default repeat mode
     * and the play order, sync it with the service and refresh the list. LOADED also writes it
     * back to the file. NOT_LOADED falls back to expanding, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("Duplicates")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // compatible is computed before the playlist is replaced, so it compares the
                // service's playlist with the old one.
                boolean compatible = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast33051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compatible = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast33051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quran.tilawatequran.HazzaAlBalushi.Podcast33051.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The extra holds a PlaylistStatus enum name. valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A status change redraws the list. A deletion shows a toast only when the URI belongs to this
     * playlist. A LOADED broadcast for either cache file starts a sync and redraws. An error toast
     * appears only for a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    int itemIndex = ((playlist != null) ? playlist.indexOfUri(fromUri) : -1);
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    int itemIndex = ((playlist != null) ? playlist.indexOfUri(fromUri) : -1);
                    if (itemIndex != -1) {
                        Toast.makeText(Podcast33051.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FILENAME");
                if ((filename != null)
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast33051_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("quran.tilawatequran.HazzaAlBalushi.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast33051.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // The rotation of the screen from the specified display.
    // One of Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270.
    private int displayRotation = -1;

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another player's
     * events leave this list alone. Position updates need the seek bar, and errors go to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("quran.tilawatequran.HazzaAlBalushi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("quran.tilawatequran.HazzaAlBalushi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    showCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.HazzaAlBalushi.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
                if (msg != null) {
                    showStatusText(msg);
                }
            }
        }
    }

    /**
     * Each receiver is non-null only while registered. onStart registers the null ones and onStop
     * unregisters and nulls them.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;

    private AudioService audioService;
    /**
     * Moves the seek bar and time text to the service's position. A position of -1 shows "0:00".
     * It reposts itself every second only while playing, so a pause or onStop, which nulls
     * seekBar, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        showCurrentTime(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(seekTo);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * If the service already has a non-empty playlist that isSameAs this one, its instance
     * replaces the local one, so both share one object. If the service has none or an empty one,
     * it gets this one. A different non-empty playlist is left alone. Pending autoplay runs here,
     * and the menu is refreshed so go-to-current can appear.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.prepare(true);
                        ItemEvents
                                adapter = (ItemEvents) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.prepare(true);
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Loads the shared and per-activity cache files, gives the adapter the cache, and prepares the
     * player if it holds this playlist. A sync starts when the connection arrives, and another
     * when the files report LOADED.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast33051_cache.dat");

            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.prepare(true);
            }
            ItemEvents adapter = (ItemEvents) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
            ItemEvents adapter = (ItemEvents) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /**
     * The last sync task started. onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
}
