package quran.tilawatequran.HazzaAlBalushi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file over HttpURLConnection.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        int getBufferSize();

        /** Called after every buffer written, with the bytes so far; true stops the download. */
        boolean onProgress(long progressBytes);

        /** The size the server gives, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * A server error or a refused MIME type throws an IOException with a message. A download that
     * fails, or that the listener stops, leaves no file behind; a stopped one returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type: " + mimeType);
            }
            // getContentLength is -1 when the server sends no length; this passes 0 instead.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // getBufferSize must be above 0: with an empty buffer read returns 0, never -1, and
            // the loop does not end.
            final byte[] buffer = new byte[listener.getBufferSize()];
            // Set only after the stream ends; an early return or an exception leaves it false, so
            // the partial file is deleted.
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                long progress = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener.onProgress(progress)) {
                        // Returning still runs both finally blocks: the partial file is deleted
                        // and the connection closed.
                        return;
                    }
                }
                complete = true;
            }
            finally {
                if (!complete) {
                    // The streams are already closed here, as try-with-resources closes them
                    // before finally. Any exception still propagates after the delete.
                    toFile.delete();
                }
            }
        }
        finally {
            // Runs on every path, including the HTTP error and MIME type throws.
            connection.disconnect();
        }
    }
}
