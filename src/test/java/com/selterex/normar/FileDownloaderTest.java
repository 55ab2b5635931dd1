/*
 * Drives the download service under Robolectric against the local HTTP server from Host, and
 * checks the order of the local broadcasts it sends, the bytes it writes and the files it leaves
 * behind. Each test builds a start intent with download() and hands it to run(). run() clears the
 * recorder, starts the service and lets Host.await deliver broadcasts and pending service starts
 * until the expected closing broadcast arrives. setUp resets the broadcast manager before it
 * registers a new recorder, and tearDown stops the server.
 */
package com.selterex.normar;

import static com.selterex.normar.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Host.Server server;
    private Host.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Must come before Recorder.of: the reset drops the manager instance, so a recorder
        // registered first would sit on the dropped instance and see nothing.
        Host.reset();
        server = new Host.Server();
        // All five actions are recorded, so a stray ERROR or CANCELLED would show up in the joined
        // action string that run() returns.
        recorder = Host.Recorder.of(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent download(String path, File to) {
        Intent intent = new Intent(Host.app(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, server.url(path));
        // A null target leaves the extra null, which the error test uses to get the
        // invalid-parameters message.
        intent.putExtra(EXTRA_TO_PATH, to == null ? null : to.getPath());
        return intent;
    }

    /**
     * Runs one download to its end and returns the actions it broadcast.
     */
    private String run(Intent intent, String lastAction) throws Exception {
        // Clearing first makes the returned string cover only this download, not the broadcasts of
        // earlier runs in the same test.
        recorder.intents.clear();
        Host.start(FileDownloader.class, intent);
        Host.await(() -> recorder.last(lastAction) != null);
        return String.join(" ", recorder.actions());
    }

    @Test
    public void downloadsToFileAndToDirectoryAndKeepsExistingFile() throws Exception {
        File file = new File(Host.app().getFilesDir(), "one.mp3");
        // The server writes the whole body in one part, and the test expects exactly one PROGRESS
        // broadcast between DOWNLOADING and DOWNLOADED.
        assertEquals(BROADCAST_DOWNLOADING + " " + BROADCAST_PROGRESS + " " + BROADCAST_DOWNLOADED, run(download("/a/one.mp3", file), BROADCAST_DOWNLOADED));
        Intent downloaded = recorder.last(BROADCAST_DOWNLOADED);
        assertEquals(server.url("/a/one.mp3"), downloaded.getStringExtra(EXTRA_FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA_TO_PATH));
        // 300000 is the length of Host.Server.body, which the server sends as the response length.
        assertEquals(300000, recorder.last(BROADCAST_PROGRESS).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        // body() mixes the path's hash into every byte, so a file fetched from another path would
        // not match.
        assertArrayEquals(Host.Server.body("/a/one.mp3"), Files.readAllBytes(file.toPath()));

        // a directory: the file is named after the URL
        run(download("/b/two.mp3", Host.app().getFilesDir()), BROADCAST_DOWNLOADED);
        File named = new File(Host.app().getFilesDir(), "two.mp3");
        assertEquals(named.getPath(), recorder.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(Host.Server.body("/b/two.mp3"), Files.readAllBytes(named.toPath()));

        // an existing file without OVERWRITE is reported without a request
        int requests = server.requests.get();
        // The URL differs from the one first saved in this file, so the byte comparison below
        // shows the file was not replaced.
        assertEquals(BROADCAST_DOWNLOADED, run(download("/c/other.mp3", file).putExtra(EXTRA_OVERWRITE, false), BROADCAST_DOWNLOADED));
        assertEquals(requests, server.requests.get());
        assertArrayEquals(Host.Server.body("/a/one.mp3"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        // With no target path the only broadcast is ERROR, with no DOWNLOADING before it.
        assertEquals(BROADCAST_ERROR, run(download("/a.mp3", null), BROADCAST_ERROR));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters), recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        File file = new File(Host.app().getFilesDir(), "error.mp3");
        assertEquals(BROADCAST_DOWNLOADING + " " + BROADCAST_ERROR, run(download("/missing.mp3", file), BROADCAST_ERROR));
        assertTrue(recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(file.exists());

        // The server answers .html paths with "text/html; charset=utf-8", so the test expects the
        // bare "text/html" entry to reject that type despite the charset part.
        Intent html = download("/page.html", file).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        assertEquals(BROADCAST_DOWNLOADING + " " + BROADCAST_ERROR, run(html, BROADCAST_ERROR));
        assertTrue(recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(file.exists());
        // Checks the whole directory, so no partly written file under any name is left behind.
        assertEquals(0, Host.app().getFilesDir().list().length);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        File file = new File(Host.app().getFilesDir(), "slow.mp3");
        // A "slow" path is sent in ten parts 100 ms apart, which leaves time to cancel while the
        // transfer runs.
        ServiceController<FileDownloader> controller = Host.start(FileDownloader.class, download("/slow.mp3", file));
        Host.await(() -> recorder.last(BROADCAST_DOWNLOADING) != null);

        Intent cancel = new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, server.url("/slow.mp3"));
        // Start id 2 on the same controller sends the cancel to the running service instance
        // rather than to a new one.
        controller.withIntent(cancel).startCommand(0, 2);
        // the running download ends with a second CANCELLED
        Host.await(() -> recorder.actions().lastIndexOf(BROADCAST_CANCELLED) > recorder.actions().indexOf(BROADCAST_CANCELLED));
        assertFalse(recorder.actions().contains(BROADCAST_DOWNLOADED));
        assertEquals(0, Host.app().getFilesDir().list().length);

        // a cancel with no download to stop is not taken for a download
        controller.withIntent(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, server.url("/other.mp3"))).startCommand(0, 3);
        // The pause gives the service time to broadcast anything late, and await with a constant
        // true only delivers what is pending before the check.
        Thread.sleep(100);
        Host.await(() -> true);
        assertFalse(recorder.actions().contains(BROADCAST_ERROR));
    }
}
