/*
 * Copies one item's audio into the media store and makes it the default sound of the requested
 * type, reporting the outcome by local broadcast. onHandleIntent reads the item, the asset folder
 * and the sound type from extras, then gets a source stream from open. It inserts a media store
 * entry described by ContentValues, copies the bytes into that entry with copy, and sets the entry
 * as the default for the type. Any exception along the way replaces the success intent with an
 * ERROR intent, so exactly one broadcast goes out per handled intent.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's file into the public folder of a sound type, registers it with the media store,
 * makes it the default sound of that type and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * PREFIX begins both the extra keys read here and the two broadcast actions, so senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra gives null, which fails inside open; the catch below turns that
        // into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent, the type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as the success intent and is swapped only in the catch.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            InputStream in = open(item, folder);
            // The file name is the last path segment of the item's uri, e.g. "sura/001.mp3" gives
            // "001.mp3". It serves as the display name and as the basis for the MIME guess, which
            // is null for an extension the JDK table does not know.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // the media store places the file in the public folder of the sound type
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // Only one of the three flags is true for each of the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The entry has to exist before the copy, because its uri is where the bytes are
            // written.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // a null default would silence that sound type
                throw new IOException("media store did not take " + name);
            }
            copy(in, getContentResolver().openOutputStream(uri));
            // The default changes only after the copy returns, so a failed copy throws first and
            // leaves the old default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // e.toString() carries the exception class and its message to the listener.
            result = new Intent(PREFIX + "ERROR").putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The cached download comes first, then a local file, then an asset under the playlist folder.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The cache is looked up under the same file name the cache service selects; if nothing is
        // registered under that name, the result is null and this step is skipped.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
        if (cache != null && cache.isReady(item.uri)) {
            return new FileInputStream(cache.getLocalPath(item.uri));
        } else if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        } else if (item.isAsset()) {
            // With no folder, the asset path is the item's uri as given; otherwise it becomes
            // "folder/uri", e.g. "sura" and "001.mp3" give "sura/001.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // This is reached for a remote item that has no finished download in the cache.
        throw new FileNotFoundException("not downloaded: " + item.uri);
    }

    /**
     * copy streams in 8 KB chunks until read stops returning bytes, and closes the input and then
     * the output in the finally block, even when a write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
