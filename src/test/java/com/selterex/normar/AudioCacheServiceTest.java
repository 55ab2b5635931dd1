/*
 * Robolectric tests of AudioCacheService, driven through its action intents and its bound-client
 * methods. setUp resets Host, builds a Host.Server for the audio URLs and a recorder of the
 * service's broadcasts, and creates the service. Each test sends actions through send or calls the
 * service directly. It then waits with Host.await until count sees the expected results, and
 * checks files in app storage, cache maps and recorded extras. The helper cached gives a map an
 * item as a finished download leaves it, so a test can start from a cached state.
 */
package com.selterex.normar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.selterex.normar.extra.";
    private static final String BROADCAST = "com.selterex.normar.AudioCache.broadcast.";
    private Host.Server server;
    private Host.Recorder recorder;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = new Host.Server();
        // Only these seven actions are recorded, so count and statuses see nothing else. ERROR is
        // awaited below both for a failed load and for a failed delete.
        recorder = Host.Recorder.of(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String action, String extra, String value) {
        // startCommand delivers the intent under an increasing start id. Idling the main looper
        // then runs work posted there, such as local broadcasts and delete results.
        controller.withIntent(new Intent("com.selterex.normar.AudioCache.action." + action).putExtra(EXTRA + extra, value)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String broadcast) {
        // Matches the exact action, so a test can wait until a given number of results has
        // arrived.
        return (int) recorder.actions().stream().filter((BROADCAST + broadcast)::equals).count();
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            // Keeps the STATUS_CHANGE broadcasts for one key, in the order they were recorded, so
            // a test can compare the whole sequence of statuses.
            if (key.equals(intent.getStringExtra(EXTRA + "FILE")) && intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Puts a cached file for the key into the current map, as a finished download leaves it.
     */
    private File cached(AudioCacheMap map, String key) throws Exception {
        // Same order as a finished download: a new file name, then keep, then DOWNLOADED. With
        // keep set and a non-empty name, hasCachedFile becomes true.
        map.setItemFileName(key, map.createFileName(key));
        map.setItemKeep(key, true);
        map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getFilePath(key));
        // The cache folder may not exist yet, so it is created before the three bytes are written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void downloadsIntoCacheAndAnswersBoundClients() throws Exception {
        NotificationManager notificationManager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the download notification at each progress broadcast, so its title and maximum
        // can be checked as they stood during the download.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        send("DOWNLOAD", "FROM_URI", a);
        // The service is expected to fire this intent once b is downloaded; the check below looks
        // for the action test.PLAY among the app's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("com.selterex.normar.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", b)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, ++startId);
        // Both downloads run off the main thread, so the test waits for two DOWNLOADED broadcasts,
        // one for a and one for b.
        Host.await(() -> count("DOWNLOADED") == 2);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        String path = null;
        for (Intent intent : recorder.intents) {
            // Takes TO_PATH from the last DOWNLOADED broadcast for b; any other intent leaves path
            // as it was.
            path = (intent.getAction().endsWith("DOWNLOADED") && b.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) ? intent.getStringExtra(EXTRA + "TO_PATH") : path;
        }
        assertEquals(service.getCachePath(), new File(path).getParent());
        assertArrayEquals(Host.Server.body("/b.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(Host.app().getString(R.string.status_downloading), progress.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(300000, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // a bound client
        AudioCacheService client = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
        assertTrue(client.hasCachedFile(b));
        assertEquals(path, client.getFilePath(b));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getCacheItem(b).status);

        // A second request for a cached URI is expected to answer ALREADY_IN_CACHE with the same
        // path, so the server still counts only two requests.
        send("DOWNLOAD", "FROM_URI", b);
        assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(2, server.requests.get());
        // a request that downloads nothing leaves no notification in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFileOnlyWithNetwork() throws Exception {
        File file = cached(service.currentMap, "k");
        // Deleting a key the cache does not hold is expected to broadcast no DELETED.
        send("DELETE", "FROM_URI", "uncached");
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("DELETE", "FROM_URI", "k");
        // Without an active network the delete of k is expected to do nothing. The sleep and the
        // idle give any background delete time to show up before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertEquals(0, count("DELETED"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, the same request deletes the file. The item is then READY,
        // and it no longer has a cached file.
        send("DELETE", "FROM_URI", "k");
        Host.await(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertEquals(file.getPath(), recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("k").status);
        assertFalse(service.hasCachedFile("k"));
    }

    @Test
    public void savesCacheAndLoadsItInAnotherInstance() throws Exception {
        File file = cached(service.currentMap, "k");
        // SAVE_CACHE writes the current map to the app file named by FILENAME and is answered by
        // SAVED.
        send("SAVE_CACHE", "FILENAME", "saved");
        Host.await(() -> count("SAVED") == 1);
        assertTrue(Host.app().getFileStreamPath("saved").exists());
        // With ONLY_IF_CHANGED and nothing changed since the save, no service is expected to be
        // started.
        controller.withIntent(new Intent("com.selterex.normar.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // With null registered under saved, the new instance below has to take the map from the
        // file.
        AudioCacheService.registerCache("saved", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // After LOAD_CACHE the loaded map is expected to be current under its file name and
        // registered under it.
        send("LOAD_CACHE", "FILENAME", "saved");
        Host.await(() -> count("LOADED") == 1);
        assertEquals("saved", controller.get().currentKey);
        assertEquals(file.getPath(), controller.get().getFilePath("k"));
        assertTrue(AudioCacheService.getCache("saved").hasCachedFile("k"));

        // The loader broadcasts FILE_NOT_FOUND for a file that was never saved; the service is
        // expected to answer with ERROR.
        send("LOAD_CACHE", "FILENAME", "never-saved");
        Host.await(() -> count("ERROR") == 1);
    }

    @Test
    public void switchesToLoadedOrRegisteredCache() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(4, null);
        cached(stored, "stored");
        // The map is only written to the file, not registered, so switching to switch goes through
        // a load whose result comes back as LOADED.
        AudioCacheSaver.save(Host.app(), "switch", stored);
        AudioCacheService client = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).getService();

        client.switchToCache("switch", true);
        Host.await(() -> count("LOADED") == 1);
        assertEquals("switch", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("switch", client.currentKey);
        assertTrue(client.hasCachedFile("stored"));

        // Adds an item to the current map before the switch. The assertions after it expect the
        // switch to keep that item and the stored one alongside the registered map's item.
        client.setItemStatus("current", CacheItem.Status.QUEUED);
        AudioCacheMap registered = new AudioCacheMap(4, null);
        registered.setItemStatus("registered", CacheItem.Status.READY);
        AudioCacheService.registerCache("registered", registered);
        // No wait here: a map already registered is expected to become current at once.
        client.switchToCache("registered", true);
        assertEquals("registered", client.currentKey);
        assertTrue(client.isItemLoaded("registered") && client.isItemLoaded("current") && client.hasCachedFile("stored"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.setItemStatus("current", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(4, null);
        cached(other, "other");
        AudioCacheSaver.save(Host.app(), "merged", other);
        // Starts the loader directly with MERGE_AND_DELETE, which it passes back in its broadcast.
        // The service is then expected to merge the map into its current one and remove the file.
        Intent merge = new Intent(Host.app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merged").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Host.start(AudioCacheLoader.class, merge);
        Host.await(() -> count("LOADED") == 1 && !Host.app().getFileStreamPath("merged").exists());
        assertTrue(service.hasCachedFile("other") && service.isItemLoaded("current"));
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merged", false));
        // The merged map is expected not to stay registered under its file name.
        assertNull(AudioCacheService.getCache("merged"));
    }

    @Test
    public void recordsDownloadOfAnotherCacheFileThere() throws Exception {
        String uri = server.url("/c.mp3");
        // The download is requested while first is current and ends after the switch to second.
        // Its result is expected in the file first rather than in the current map.
        service.switchToCache("first", false);
        send("DOWNLOAD", "FROM_URI", uri);
        service.switchToCache("second", false);
        Host.await(() -> count("DOWNLOADED") == 1);
        assertFalse(service.isItemLoaded(uri));
        AudioCacheMap first = AudioCacheLoader.load(Host.app(), "first");
        assertTrue(first.hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getCacheItem(uri).status);
        assertEquals(recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(uri));
    }

    @Test
    public void dropsLeastRecentlyUsedItemPastCapacity() throws Exception {
        // Capacity 2, with the service's own map listener, so a drop past capacity comes back as a
        // DELETED or ERROR broadcast.
        AudioCacheMap map = new AudioCacheMap(2, service.currentMap.listener);
        File a = cached(map, "a");
        File b = cached(map, "b");
        // Reading a makes it the most recently used. The access order becomes b then a, so adding
        // c drops b, the eldest.
        map.getCacheItem("a");
        File c = cached(map, "c");
        Host.await(() -> count("DELETED") == 1);
        assertEquals("b", recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(b.exists() || map.isItemLoaded("b"));
        assertTrue(a.exists() && c.exists());

        // a file that cannot be deleted is reported by its path
        new File(a, "inside").mkdirs();
        // The first mkdirs cannot succeed while a is a file. Once a is deleted, the second one
        // makes a a directory with an entry inside, which File.delete cannot remove.
        a.delete();
        new File(a, "inside").mkdirs();
        // After c the order is a then c, so adding d drops a. Its path still exists, and the
        // failed delete comes back as ERROR naming that path.
        cached(map, "d");
        Host.await(() -> count("ERROR") == 1);
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, a.getPath()), recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
