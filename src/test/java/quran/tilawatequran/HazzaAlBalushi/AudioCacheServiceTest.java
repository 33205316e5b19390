package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String Q = "quran.tilawatequran.HazzaAlBalushi.";
    /**
     * AUDIO is the body every audio handler serves, and tests compare cached files to it byte for
     * byte.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * seen holds entries such as "STATUS_CHANGE QUEUED" or "DOWNLOADED <url>", in the order they
     * arrived.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * accepts is written from the server's handler threads and read from the test, hence the
     * concurrent list; its size also counts requests.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * progressSeen only counts progress broadcasts, which stay out of seen so the order assertions
     * do not depend on how many there are; waitFor polls it.
     */
    private volatile int progressSeen;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and URLs are then built from getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the stalled slow handler wait without blocking other requests; shutdownNow
        // in tearDown interrupts it.
        server.setExecutor(handlers);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(Q + "AudioCache.broadcast." + action);
        }
        filter.addAction(Q + "FileDownloader.broadcast.PROGRESS");
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match, because
        // every category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The extra recorded depends on the action: the status for STATUS_CHANGE, the
                // message for ERROR, and the source URL otherwise.
                String extra = action.endsWith("STATUS_CHANGE") ? intent.getStringExtra(Q + "extra.STATUS")
                        : action.endsWith("ERROR") ? intent.getStringExtra(Q + "extra.ERROR_MESSAGE")
                        : intent.getStringExtra(Q + "extra.FROM_URI");
                if (action.endsWith("PROGRESS")) {
                    progressSeen++;
                    return;
                }
                // Only the action's last dotted segment is kept, e.g.
                // "…AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED <url>".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        handlers.shutdownNow();
    }

    private String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is the exact body size, so the client receives a fixed Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The returned URL is what the tests pass as FROM_URI and use as the cache key.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String url, PendingIntent autoplay) {
        Intent intent = new Intent(Q + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(Q + "extra.FROM_URI", url);
        // AUTOPLAY is true only when a PendingIntent is given.
        intent.putExtra(Q + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(Q + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
        // Assertions right after send rely on SystemHost.run() having let the started work finish.
        SystemHost.run();
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolderAndIsThenAlreadyInCache() throws Exception {
        String url = serve("/track.mp3", 200, "audio/mpeg", AUDIO);
        send("DOWNLOAD", url, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));

        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        File file = new File(cache.getLocalPath(url));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(Arrays.asList("audio/*"), accepts);
        // The status order is QUEUED, DOWNLOADING, DOWNLOADED, and only then the DOWNLOADED
        // result.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + url), seen);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.PLAY".equals(sent.getAction())));

        seen.clear();
        send("DOWNLOAD", url, null);
        // A second request for a cached file reports READY and ALREADY_IN_CACHE without fetching,
        // which is why accepts stays at one.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + url), seen);
        assertEquals(1, accepts.size());
        // nothing is downloading, so no download notification is left showing
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // asked to overwrite, it downloads the file again
        cache.startDownloadWithOptions(url, true, false, null);
        SystemHost.run();
        assertEquals(2, accepts.size());
    }

    @Test
    public void anHtmlPageOrAServerErrorEndsInErrorWithItsMessage() {
        String page = serve("/page.mp3", 200, "text/html; charset=UTF-8", "<html></html>".getBytes());
        String broken = serve("/broken.mp3", 500, "audio/mpeg", AUDIO);
        send("DOWNLOAD", page, null);
        send("DOWNLOAD", broken, null);

        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(broken));
        // The error extra carries the rejected Content-Type or the HTTP status line verbatim.
        assertTrue(seen.contains("ERROR Unacceptable MIME type: text/html; charset=UTF-8"));
        assertTrue(seen.contains("ERROR HTTP 500 Internal Server Error"));
        // Neither failure leaves a file at the cache path.
        assertFalse(new File(cache.getLocalPath(page)).exists());
        assertFalse(new File(cache.getLocalPath(broken)).exists());
    }

    @Test
    public void cancellingASlowDownloadLeavesItCancelled() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice AUDIO, but only the first half is sent before the
            // handler waits, so the client blocks mid-body.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                // The wait ends on the latch, after 10 s, or on interruption from shutdownNow.
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(AUDIO);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        cache.startDownload(url, false);
        // the system's part: FileDownloader's worker thread runs the download it was sent
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = SystemHost.service(FileDownloader.class);
        // onHandleIntent runs on its own thread because it blocks reading the stalled body while
        // the test cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Cancelling only after progress has arrived makes sure the cancel hits a running
        // download.
        waitFor(() -> progressSeen > 0);

        cache.cancelDownload(url);
        SystemHost.run();
        // Releasing the handler after the cancel lets the connection finish so the worker can end.
        cancelled.countDown();
        worker.join(10000);
        // Idling the main looper delivers broadcasts that were posted while the worker ran.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
        // The seen list is the failure message, so an unexpected ERROR is printed.
        assertFalse(seen.toString(), seen.toString().contains("ERROR"));
        assertFalse(new File(cache.getLocalPath(url)).exists());

        // a cancel that names no download (no extras) cancels whatever runs
        app.startService(new Intent(Q + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        SystemHost.run();
        // The status stays CANCELLED; nothing restarts the download.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
    }

    @Test
    public void deleteRemovesTheFileAndSendsDeleted() throws Exception {
        String url = serve("/track.mp3", 200, "audio/mpeg", AUDIO);
        send("DOWNLOAD", url, null);
        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        File file = new File(cache.getLocalPath(url));
        seen.clear();

        send("DELETE", url, null);
        // The DELETE result is waited for instead of being assumed after SystemHost.run().
        waitFor(() -> !seen.isEmpty());

        // The recorded status is READY because the file was cached when the delete began.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED " + url), seen);
        assertFalse(file.exists());
        assertFalse(cache.isReady(url));
    }

    @Test
    public void progressAndStatusSurviveARestartThroughTheSavedCacheFile() throws Exception {
        String url = serve("/track.mp3", 200, "audio/mpeg", AUDIO);
        String old = "http://127.0.0.1/old.mp3";
        // the podcast's own cache file, left by an earlier version
        AudioCacheMap earlier = new AudioCacheMap(8, null);
        earlier.setProgressAndStatus(old, 7000, CacheItem.CacheState.PAUSED);
        earlier.writeTo(app, "Podcast33051_cache.dat");

        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        // The podcast's file is merged into the selected audio_cache.dat rather than replacing it.
        cache.loadAndMerge("Podcast33051_cache.dat");
        SystemHost.run();
        assertEquals(7000, cache.getProgress(old));
        send("DOWNLOAD", url, null);
        // changes made after the save that the finished download asked for (a later millisecond)
        for (long t = System.currentTimeMillis(); t == System.currentTimeMillis(); ) { }
        cache.setProgress(url, 1234);
        // These changes come after the download's save, so only a later save can keep them.
        cache.setProgressAndStatus(old, 8000, CacheItem.CacheState.STOPPED);

        // onDestroy is called directly; the asserts after the restart show that it saved the late
        // changes.
        cache.onDestroy();
        SystemHost.run();
        endProcess();
        // The new service has an empty registry, so everything it knows must come from the saved
        // files.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.selectFile("audio_cache.dat");
        again.loadAndMerge("Podcast33051_cache.dat");
        SystemHost.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getStatus(url));
        assertEquals(1234, again.getProgress(url));
        assertTrue(again.isReady(url));
        assertTrue(new File(again.getLocalPath(url)).exists());
        assertEquals(CacheItem.CacheState.STOPPED, again.getStatus(old));
        assertEquals(8000, again.getProgress(old));
    }

    @Test
    public void aDownloadAskedForBeforeTheCacheFileIsChosenIsKept() {
        String url = serve("/track.mp3", 200, "audio/mpeg", AUDIO);
        AudioCacheService cache = SystemHost.service(AudioCacheService.class);
        // The download is asked for before selectFile; the asserts check that it still completes
        // and leaves no notification behind.
        cache.startDownload(url, false);
        cache.selectFile("audio_cache.dat");
        SystemHost.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(seen.contains("DOWNLOADED " + url));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    /** The static registry of cache maps lives as long as the app's process. */
    private static void endProcess() {
        // Clearing the static field makes the next service load from disk, as a new process would.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // waitFor polls every 5 ms for at most 10 s, idling the main looper each pass; on timeout
        // it returns quietly and the caller's asserts fail.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
