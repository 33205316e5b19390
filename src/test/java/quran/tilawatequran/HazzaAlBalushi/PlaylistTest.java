/*
 * Robolectric tests of Playlist: how advance and previous move the current index under each repeat
 * mode, the difference between isSameAs and isEqualTo, and PlaylistStorage writing a playlist to
 * app storage and reading it back. The storage test also covers a missing file, an empty file and
 * a read cancelled part way. The three-track list built here is also used by other tests.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.*;
import static quran.tilawatequran.HazzaAlBalushi.Playlist.RepeatMode.*;

import android.content.Context;
import android.content.ContextWrapper;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Three tracks given as parallel arrays of uris, titles, descriptions and types; only the last
     * is of type stream.
     */
    static Playlist three(String id) {
        return new Playlist.PlaylistBuilder(id, "Three").addTracks(
                new String[] {"http://127.0.0.1/1.mp3", "file:///sdcard/2.mp3", "http://127.0.0.1/live"},
                new String[] {"One", "Two", "Live"}, new String[] {"1", "2", "3"}, new String[] {"file", "file", "stream"}).build();
    }

    // The indexes seen after each step: '+' advances, '-' goes back
    private static String walk(Playlist p, Playlist.RepeatMode mode, int from, String steps) {
        // The repeat mode and start index are reset on each call, so one playlist serves several
        // walks.
        p.repeatMode = mode;
        p.setCurrentIndex(from);
        String seen = "";
        for (char step : steps.toCharArray()) {
            if (step == '+') p.advance(Playlist.AdvanceMode.MANUAL); else p.previous();
            seen += " " + p.currentIndex();
        }
        return seen.trim();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = three("a");
        // With OFF, starting from no track (-1), three advances reach 0, 1 and 2, and a fourth
        // runs past the end back to -1.
        assertEquals("0 1 2 -1", walk(p, OFF, -1, "++++"));
        // Going back with OFF stops at 0 instead of wrapping.
        assertEquals("0 0", walk(p, OFF, 1, "--"));
        // ONE_TRACK keeps the index in both directions.
        assertEquals("1 1 1", walk(p, ONE_TRACK, 1, "+-+"));
        // ONE_TRACK from no track first moves to 0, then stays there.
        assertEquals("0 0", walk(p, ONE_TRACK, -1, "++"));
        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        assertEquals("0 2 1", walk(p, ALL_TRACKS, 2, "+--"));
        // An empty playlist stays at -1 whatever the mode.
        assertEquals("-1 -1", walk(new Playlist(), ALL_TRACKS, -1, "+-"));
    }

    @Test
    public void sameIsByIdEqualIsByTracksAndIndex() {
        Playlist a = three("a"), b = three("a");
        assertTrue(a.isSameAs(b) && a.isEqualTo(b));
        // Moving the index alone is enough to make the lists unequal.
        b.setCurrentIndex(1);
        assertFalse(a.isEqualTo(b));
        assertFalse(a.isSameAs(three("b")) || a.isEqualTo(three("b")));
        Playlist other = three("a");
        other.itemAt(2).uri = "http://127.0.0.1/other";
        // Changing a track's uri keeps the lists the same by id but no longer equal.
        assertTrue(a.isSameAs(other) && !a.isEqualTo(other));
        // Two lists made with the no-argument constructor are not the same as each other.
        assertFalse(new Playlist().isSameAs(new Playlist()));
    }

    /**
     * Gives the class of the IOException open throws, or null when the file opened.
     */
    private Class<?> failure(String name) {
        try {
            new Playlist.PlaylistStorage().open(app, name);
            return null;
        } catch (IOException e) {
            return e.getClass();
        }
    }

    @Test
    public void storageRoundTripAndItsFailures() throws Exception {
        Playlist p = three("round");
        p.author = "Someone";
        p.itemAt(0).duration = 61;
        // Taken before the write, so the stored timestamp can be checked to fall between the write
        // and the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(p).write(app, "p.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(app, "p.json");
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        Playlist read = storage.readPlaylist(app);
        assertTrue(read.isEqualTo(p));
        assertEquals("Three Someone Two 61", read.name + " " + read.author + " " + read.itemAt(1).title + " " + read.itemAt(0).duration);
        // The track typed stream reads back as live and the file track does not.
        assertTrue(read.itemAt(2).stream.isLive() && !read.itemAt(0).stream.isLive());

        assertEquals(FileNotFoundException.class, failure("none.json"));
        // An empty file exists, so opening it fails with a plain IOException rather than
        // FileNotFoundException.
        app.openFileOutput("bad.json", 0).close();
        assertEquals(IOException.class, failure("bad.json"));

        // Cancelled by another thread after a part of the file is read: no error, no playlist
        final Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        // The wrapper hands open a stream that marks the storage CANCELLED on each read, as
        // another thread would.
        cancelled.open(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(app.getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b) throws IOException {
                        cancelled.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                        // Each read returns at most 10 bytes, so the file is only partly read when
                        // the cancel first appears.
                        return super.read(b, 0, 10);
                    }
                };
            }
        }, "p.json");
        assertTrue(cancelled.isCancelled());
        // After the cancel, readPlaylist gives null instead of throwing.
        assertNull(cancelled.readPlaylist(app));
    }
}
