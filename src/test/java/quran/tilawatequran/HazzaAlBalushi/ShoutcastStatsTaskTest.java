/*
 * Drives ShoutcastStatsTask against two local addresses. One is a port that was bound and then
 * released, so nothing is listening there. The other is an HttpServer that answers 200 with a body
 * that is no stats page. lookUp records the callback calls as strings and waits for two of them.
 * So each expected list is onError's file and code followed by onResult with null stats.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The failure codes the screens' callbacks tell apart: -1 no answer, -3 an answer that is no stats page. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastStatsTaskTest {

    @Test
    public void unreachableIsMinusOneAndUnreadableMinusThree() throws Exception {
        String closed;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
        // that port with no listener, so a connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        }
        // Port 0 again picks a free port; a backlog of 0 makes HttpServer use the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length 6 matches the six bytes of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            assertEquals("[" + closed + " -1, null]", lookUp(closed).toString());
            String odd = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            assertEquals("[" + odd + " -3, null]", lookUp(odd).toString());
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish, so the test ends
            // promptly.
            server.stop(0);
        }
    }

    private static List<String> lookUp(String uri) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        new ShoutcastStatsTask(new ShoutcastStatsTask.Callback() {
            @Override
            public void onResult(ListenerStats stats) {
                // String.valueOf turns a null stats object into "null", which is how the second
                // entry of each expected list reads.
                calls.add(String.valueOf(stats));
            }

            @Override
            public void onError(String file, int code) {
                calls.add(file + " " + code);
            }
        }).execute(uri);
        // Up to 500 rounds of 10 ms, about five seconds. Sleeping gives the task time to work, and
        // idling runs what it posted to the main looper. If fewer than two calls arrive, the
        // partial list is returned and the caller's assertion fails.
        for (int i = 0; i < 500 && calls.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }
}
