/*
 * Fetches and parses a Shoutcast server's XML listener statistics in the background, then delivers
 * them through one of two routes chosen by the constructor. With a RemoteInfoTask.Callback, the
 * base class's onPostExecute hands over the result. With this class's own Callback, onError comes
 * first when a failure code was recorded, followed by onResult. doInBackground writes the uri and
 * error fields, and onPostExecute reads them after the background work has returned.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast (v2) server for its listener statistics: the XML of
 * "/stats?sid=1" on the stream URL's host and port. The result is null when the server gives no
 * answer (code -1) or an answer that is not such a stats page (code -3).
 */
class ShoutcastStatsTask extends RemoteInfoTask {

    /**
     * This is the richer listener: unlike the base callback, it also learns which stream failed
     * and why.
     */
    interface Callback {
        void onResult(ListenerStats stats);

        /** uri is the stream the lookup was for; onResult(null) follows. */
        void onError(String uri, int statusCode);
    }

    /**
     * listener is null exactly when the base-class callback constructor was used, and
     * onPostExecute branches on that.
     */
    private final Callback listener;
    private String uri;
    /**
     * error stays 0 on success; otherwise it is -1 or -3.
     */
    private int error;

    ShoutcastStatsTask(RemoteInfoTask.Callback callback) {
        super(callback);
        listener = null;
    }

    ShoutcastStatsTask(Callback listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // uri is kept so that onError can name the stream.
        uri = (String) params[0];
        InputStream in;
        try {
            in = new URL(new URL(uri), "/stats?sid=1").openStream();
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // try-with-resources closes the connection stream on both the success path and the parse
        // failure path.
        try (InputStream stream = in) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            parser.nextTag();
            // A root element other than SHOUTCASTSERVER throws here, which ends in error -3.
            parser.require(XmlPullParser.START_TAG, null, "SHOUTCASTSERVER");
            ListenerStats stats = new ListenerStats();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Unknown tags are skipped, and a tag that is absent leaves its ListenerStats
                // field at its default.
                switch (parser.getName()) {
                    case "SERVERTITLE": stats.serverName = parser.nextText(); break;
                    case "STREAMSTATUS": stats.online = number(parser); break;
                    case "CURRENTLISTENERS": stats.currentListeners = number(parser); break;
                    case "UNIQUELISTENERS": stats.uniqueListeners = number(parser); break;
                    case "PEAKLISTENERS": stats.peakListeners = number(parser); break;
                    case "MAXLISTENERS": stats.maxListeners = number(parser); break;
                    case "BITRATE": stats.bitrate = number(parser); break;
                }
            }
            return stats;
        } catch (Exception e) {
            // -3 covers every parse failure, including a non-numeric count and an element that
            // nextText cannot read as plain text.
            error = -3;
            return null;
        }
    }

    private static int number(XmlPullParser parser) throws Exception {
        // Surrounding whitespace is allowed, e.g. " 128 " gives 128; anything that is not an
        // integer throws.
        return Integer.parseInt(parser.nextText().trim());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            super.onPostExecute(result);
            return;
        }
        // onError always precedes onResult, so a listener sees the failure before the null result.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onResult((ListenerStats) result);
    }
}
