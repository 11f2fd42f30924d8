/*
 * A stand-alone HTTP endpoint for tests. It starts in the constructor and stops in close, so
 * try-with-resources bounds its life. The server thread queues each request and the test thread
 * reads them.
 */
package com.netease.htprotect;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An HTTP server on 127.0.0.1 for tests: answers every request with the status set and the body
 * "ok", and keeps each request as "METHOD path?query body", decoded.
 */
public final class LocalServer implements AutoCloseable {
    /**
     * A blocking queue, so a test can wait with a timeout for a request made from another thread.
     */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test sets it while the handler reads it on the server's thread; a
     * change applies to requests from then on.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default; url reads back
        // the port that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + URLDecoder.decode(body.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            // The length, 2, is sent up front, so the client reads exactly "ok".
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /**
     * Uses the port the server actually bound, which changes with each instance.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
