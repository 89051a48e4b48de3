/*
 * Serves every path on an ephemeral loopback port with a fixed 40,000-byte body sent in two
 * 20,000-byte halves. The Content-Type is HTML for .html paths and audio otherwise. Paths under
 * /slow hold back the second half until the latch is released or ten seconds pass.
 */
package com.brabevik.lagunaziamarwiana;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A web server on 127.0.0.1 for the download tests: /track.mp3 is audio, /page.html an HTML
 * page, and /slow.mp3 sends its first part, then waits for release() before the rest.
 */
final class TrackServer implements AutoCloseable {
    /**
     * Static and shared by all instances. Each constructor refills it with i mod 256 through the
     * byte cast; for example, index 300 holds 44.
     */
    static final byte[] AUDIO = new byte[40000];
    final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system choose a free port, and uri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client sees a complete body only after
            // the second half arrives.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 20000);
                out.flush();
                if (path.startsWith("/slow")) released.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 20000, 20000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releases the latch before stopping, so a handler blocked on /slow finishes instead of
        // waiting out its ten seconds.
        released.countDown();
        server.stop(0);
    }
}
