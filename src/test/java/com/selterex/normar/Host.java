package com.selterex.normar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What Android and the network do around the app in these tests: services started as the app
 * asks, local broadcasts delivered on the main thread, and an HTTP server on 127.0.0.1.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the LocalBroadcastManager of an earlier test, with the receivers of its services.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Delivers broadcasts and starts the services that the app has asked for, until done and no
     * service is left to start.
     */
    @SuppressWarnings("unchecked")
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) {
                start((Class<Service>) Class.forName(started.getComponent().getClassName()), started);
            } else if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Records the local broadcasts of some actions.
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new CopyOnWriteArrayList<>();

        static Recorder of(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Recorder recorder = new Recorder();
            LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
            return recorder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        Intent last(String action) {
            Intent found = null;
            for (Intent intent : intents) {
                found = action.equals(intent.getAction()) ? intent : found;
            }
            return found;
        }
    }

    /**
     * Serves a body made from the path, as audio/mpeg, or as text/html for a path ending in
     * .html; 404 for a path with "missing"; slowly, in ten parts, for a path with "slow".
     */
    static final class Server {
        final AtomicInteger requests = new AtomicInteger();
        private final HttpServer http;

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            http.stop(0);
        }

        static byte[] body(String path) {
            byte[] body = new byte[300000];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) (i * 31 + path.hashCode());
            }
            return body;
        }

        private void handle(HttpExchange exchange) throws IOException {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int parts = path.contains("slow") ? 10 : 1;
                for (int i = 0; i < parts; i++) {
                    out.write(body, i * body.length / parts, body.length / parts);
                    out.flush();
                    Thread.sleep(parts > 1 ? 100 : 0);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        }
    }
}
