package com.selterex.normar;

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
 * Fetches a URL into a file with an HTTP GET, reporting progress to a {@link ProgressCallback}.
 * The body goes to a ".part" file beside the destination, which takes its name only once the
 * whole body is there, so a failed or stopped download leaves nothing at the destination.
 */
final class Downloader {

    interface ProgressCallback {
        /**
         * How many bytes to fetch between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesDownloaded);

        /**
         * The length that the server gives, or 0 when it gives none.
         */
        void setTotalBytes(long bytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(file.getPath() + ".part");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            long reportStep = callback.getBufferSize();
            long nextReport = reportStep;
            long bytesDownloaded = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesDownloaded += count;
                    if (bytesDownloaded >= nextReport) {
                        nextReport += reportStep;
                        if (callback.onProgress(bytesDownloaded)) {
                            return;
                        }
                    }
                }
            }
            if (callback.onProgress(bytesDownloaded)) {
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
