/*
 * Runs SetRingtoneService for real and checks what it leaves behind. set() registers one local
 * receiver for both reply actions and starts the service with the extras the app sends. It then
 * lets SystemHost.run execute the service on the calling thread, so by the time set returns,
 * answers holds every reply. The success test checks the default notification URI, the media store
 * row it points to, the copied bytes and a single RINGTONE_SET reply. The failure test checks that
 * a missing source yields one ERROR reply with a message, no default ringtone and no media rows.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names, joined with the suffix of each.
     */
    private static final String P = "quran.tilawatequran.HazzaAlBalushi.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order; SystemHost.App resets LocalBroadcastManager for each test, so no
     * receiver from another test adds to this list.
     */
    private final List<Intent> answers = new ArrayList<>();

    // sends the intent Podcast33051.setAsRingtone sends and lets the service run
    private void set(AudioItem item, int type) {
        // One filter for both outcomes lets a test check from a single list both which reply came
        // and that only one did.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Podcast33051")
                .putExtra(P + "RINGTONE_TYPE", type));
        // Idles the main looper and runs started services until none are left, so replies posted
        // during the service's work are delivered before this returns.
        SystemHost.run();
    }

    @Test
    public void localFileBecomesTheDefaultNotificationSound() throws Exception {
        // The content is arbitrary bytes; only an exact byte-for-byte copy is checked, so it need
        // not be real audio.
        byte[] sound = "ID3 not really an mp3".getBytes("UTF-8");
        File source = new File(app.getFilesDir(), "adhan.mp3");
        Files.write(source.toPath(), sound);

        set(new AudioItem(Uri.fromFile(source).toString(), "Adhan", "", "file"), RingtoneManager.TYPE_NOTIFICATION);

        // the default notification sound is a media store row whose file is in the public Notifications/
        Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = app.getContentResolver().query(chosen, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        // The DATA column holds the file system path of the copy.
        File copy = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        // Only the name's start and extension are fixed, so the service may choose the rest of the
        // file name.
        assertTrue(copy.getName(), copy.getName().startsWith("adhan") && copy.getName().endsWith(".mp3"));
        assertEquals("Adhan", row.getString(1));
        // The row is flagged as a notification sound because the requested type was
        // TYPE_NOTIFICATION.
        assertEquals(1, row.getInt(2));
        row.close();
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        assertEquals(1, answers.size());
        assertEquals(P + "RINGTONE_SET", answers.get(0).getAction());
    }

    @Test
    public void itemThatCannotBeCopiedAnswersErrorWithAMessage() {
        set(new AudioItem("missing.mp3", "Missing", "", "file"), RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, answers.size());
        assertEquals(P + "ERROR", answers.get(0).getAction());
        String message = answers.get(0).getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE");
        // The message joins the AUDIO_FOLDER extra and the item's path, e.g. Podcast33051 and
        // missing.mp3 give Podcast33051/missing.mp3.
        assertTrue(message, message.contains("Podcast33051/missing.mp3"));
        // A failed copy must not touch the default ringtone setting.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // Nor may it leave a media store row behind.
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
