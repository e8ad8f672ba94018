package com.dalralor.slcq;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalralor.utils.PublishUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' server on 127.0.0.1, at the port of the manifest's settings: it serves what each
 * test hands it, and 404 for the rest. One server for the whole run; each test's start() clears it.
 */
public final class LocalServer {
    private static HttpServer server;
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    /** Path and query of every request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static synchronized void start() throws IOException {
        // Cleared on every call, server running or not, so no test sees another's routes or
        // requests.
        routes.clear();
        requests.clear();
        if (server != null) {
            return;
        }
        // The manifest's meta URL must carry an explicit port: getPort() is -1 without one.
        int port = URI.create(PublishUtil.getUrlGetMeta()).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A pool, so a handler that blocks, as one waiting on a latch does, doesn't hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            // Logged before routing, so 404s are counted too.
            requests.add(uri.getRawQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getRawQuery());
            HttpHandler handler = routes.get(uri.getPath());
            if (handler == null) {
                respond(exchange, 404, new byte[0]);
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
    }

    public static void serve(String path, String body) {
        serve(path, 200, body);
    }

    public static void serve(String path, int status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        routes.put(path, exchange -> respond(exchange, status, bytes));
    }

    public static void serve(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 means no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the main looper's tasks, as worker threads post them, until done says so (1000 rounds of
     * 10 ms and at most 100 tasks, so that tasks that keep posting the next one end too).
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // done is asked once more after the last round.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
