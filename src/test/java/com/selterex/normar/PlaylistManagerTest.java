/*
 * Drives the playlist manager service through its action intents, and checks the broadcast that
 * ends each request, the status kept in shared preferences and the current playlist it leaves for
 * AudioService. Action and broadcast names are built from PREFIX, and extra names from EXTRA.
 * run() starts a new service instance for each request and waits past a lone PLAYLIST_EXPANDED
 * broadcast, because an expand that also saves broadcasts that first and its result after. The
 * cancel test instead reuses one controller, so the cancel and the request it stops reach the same
 * instance in order.
 */
package com.selterex.normar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the actions, the broadcasts and the shared preferences name; the status test
     * drops its trailing dot to get the preferences name.
     */
    private static final String PREFIX = "com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.";
    private static final String EXTRA = "com.example.normar.PlaylistManager.extra.";
    private Host.Recorder recorder;

    @Before
    public void setUp() {
        Host.reset();
        // Records all five ending broadcasts, so the last recorded one is the outcome whatever it
        // turns out to be.
        recorder = Host.Recorder.of(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Runs one request in a new service instance and returns the broadcast that ends it.
     */
    private Intent run(Intent intent) throws Exception {
        recorder.intents.clear();
        ServiceController<Audioplayer_1610561793_e1354f9605_PlaylistManager> controller =
                Host.start(Audioplayer_1610561793_e1354f9605_PlaylistManager.class, intent);
        // Example: an expand with saving first records [EXPANDED], which does not end the wait,
        // then [EXPANDED, SAVED], which does; a load records [LOADED] and ends the wait at once.
        Host.await(() -> !recorder.intents.isEmpty() && !recorder.actions().equals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED")));
        return recorder.intents.get(recorder.intents.size() - 1);
    }

    private static Intent request(String action, String filename) {
        // The action goes into the intent together with the service class, so Host.start builds
        // that service with it.
        return new Intent(PREFIX + "action." + action, null, Host.app(), Audioplayer_1610561793_e1354f9605_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String filename) {
        // Passes the resource ids of the four parallel arrays and asks for the result to be saved
        // under the given filename.
        return request("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1610561793_e1354f9605_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1610561793_e1354f9605_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610561793_e1354f9605_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1610561793_e1354f9605_track_types);
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            // Joins the four track fields with "|" so that one list comparison checks every field
            // of every track in order.
            files.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return files;
    }

    private static PlaylistStatus status() {
        return Audioplayer_1610561793_e1354f9605_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        Playlist source = new Playlist.PlaylistExpander("list", "player").build();
        Audioplayer_1610561793_e1354f9605_PlaylistManager.setCurrentPlaylist(source);
        // The test expects the expand to end in SAVED, with EXPANDED first and carrying the id of
        // the source playlist.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expand("expanded")).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", recorder.intents.get(0).getAction());
        assertEquals("list", recorder.intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The player keeps the source object itself, while the current playlist becomes the
        // expanded one with the three tracks from the arrays.
        assertSame(source, AudioService.playlist);
        assertEquals(Arrays.asList("track1.mp3|Track 1|First track|audio", "track2.mp3|Track 2|Second track|audio", "track3.mp3|Track 3|Third track|audio"),
                files(Audioplayer_1610561793_e1354f9605_PlaylistManager.getCurrentPlaylist()));
        assertTrue(Host.app().getFileStreamPath("expanded").exists());

        Audioplayer_1610561793_e1354f9605_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the test expects the expand to fail with an ERROR broadcast and
        // a stored ERROR_EXPANDING status.
        assertEquals(PREFIX + "broadcast.ERROR", run(expand("none")).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void savesAndLoadsPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved-list", "player");
        expander.title = "Title";
        expander.trackTypes = "audio";
        // Builds a one-track playlist whose four fields must come back unchanged after saving and
        // loading.
        Playlist playlist = expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
        Audioplayer_1610561793_e1354f9605_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(request("SAVE", "saved")).getAction());
        Audioplayer_1610561793_e1354f9605_PlaylistManager.setCurrentPlaylist(null);
        // A save with no current playlist is expected to report ERROR_SAVING in the STATUS extra.
        assertEquals("ERROR_SAVING", run(request("SAVE", "nothing")).getStringExtra(EXTRA + "STATUS"));

        Intent loaded = run(Audioplayer_1610561793_e1354f9605_PlaylistManager.createLoadIntent(Host.app(), "saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved-list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = Audioplayer_1610561793_e1354f9605_PlaylistManager.getCurrentPlaylist();
        // extra and subtitle were never set on the expander, so the test expects them to come back
        // null.
        assertEquals(Arrays.asList("saved-list", "player", "Title", null, null, "audio"),
                Arrays.asList(current.id, current.source, current.title, current.extra, current.subtitle, current.flags));
        assertEquals(files(playlist), files(current));
        assertSame(current, AudioService.playlist);

        // The wait makes the saved file older than the 1 ms maximum age given below, so that load
        // is expected to be reported STALE.
        Thread.sleep(5);
        Intent stale = run(request("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", run(request("LOAD", "missing")).getStringExtra(EXTRA + "STATUS"));
        // Two bytes are not a readable playlist, so the test expects ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(Host.app().getFileStreamPath("corrupt").toPath(), new byte[] {1, 2});
        assertEquals("ERROR_LOADING", run(request("LOAD", "corrupt")).getStringExtra(EXTRA + "STATUS"));
        // An empty filename is expected to end in the ERROR broadcast, unlike a missing file,
        // which gets PLAYLIST_NOT_LOADED.
        Intent empty = run(request("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // A current playlist is set so that the expand case can fail only through the cancel.
        Audioplayer_1610561793_e1354f9605_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "player").build());
        Intent[] requests = {request("LOAD", "saved"), expand("cancelled")};
        String[] statuses = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < requests.length; i++) {
            // The service is first started with a CANCEL that names no file; the real request then
            // goes to the same instance as start id 2.
            ServiceController<Audioplayer_1610561793_e1354f9605_PlaylistManager> controller =
                    Host.start(Audioplayer_1610561793_e1354f9605_PlaylistManager.class, request("CANCEL", null));
            recorder.intents.clear();
            controller.withIntent(requests[i]).startCommand(0, 2);
            Host.await(() -> !recorder.intents.isEmpty());
            // The test expects exactly one ERROR broadcast, carrying the cancelled status of that
            // kind of request, which is also the stored status.
            assertEquals(PREFIX + "broadcast.ERROR", recorder.intents.get(0).getAction());
            assertEquals(statuses[i], recorder.intents.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(statuses[i], status().name());
            // nothing follows the cancel
            Thread.sleep(100);
            Host.await(() -> true);
            assertEquals(1, recorder.intents.size());
        }
        // The cancelled expand asked to save under this name, so the missing file shows that
        // nothing was saved.
        assertFalse(Host.app().getFileStreamPath("cancelled").exists());
    }

    @Test
    public void statusChecksReadStoredStatus() {
        Context context = Host.app();
        // Each row gives a stored status, then the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding results; EXPANDING, for example, makes all three true.
        String[][] cases = {{"LOADING", "false", "true", "false"}, {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] expected : cases) {
            // commit() writes at once, so readStatus sees the new STATUS value on the next line.
            context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", expected[0]).commit();
            assertEquals(expected[0], status().name());
            assertEquals(Arrays.asList(expected).subList(1, 4), Arrays.asList(
                    String.valueOf(Audioplayer_1610561793_e1354f9605_PlaylistManager.isExpanding(Host.app())),
                    String.valueOf(Audioplayer_1610561793_e1354f9605_PlaylistManager.isLoadingOrExpanding(Host.app())),
                    String.valueOf(Audioplayer_1610561793_e1354f9605_PlaylistManager.isSavingOrExpanding(Host.app()))));
        }
    }
}
