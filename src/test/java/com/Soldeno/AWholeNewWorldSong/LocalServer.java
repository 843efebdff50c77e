/*
 * Serves fixed pages on a loopback port chosen by the system, and records each request's path
 * count and Accept header so tests can check what the code under test asked for; close stops the
 * server at once.
 */
package com.Soldeno.AWholeNewWorldSong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on this machine's loopback that answers each path with a fixed body and type;
 * other paths get 404.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Maps a path to {content type, body}. The handler runs on the server's thread rather than the
     * test thread, so these maps are concurrent.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<String, String>();
    final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Counts requests per path, including paths that were never served.
                hits.merge(path, 1, Integer::sum);
                String accept = exchange.getRequestHeaders().getFirst("Accept");
                if (accept != null) {
                    acceptHeaders.put(path, accept);
                }
                String[] page = pages.get(path);
                // An unknown path gets a 404 with the text/plain body "missing", so callers see an
                // error status with a non-empty body.
                byte[] body = (page != null ? page[1] : "missing").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", page != null ? page[0] : "text/plain");
                // The exact body length is sent as the content length before the body is written
                // and the stream closed.
                exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** Serves body at path and returns its URL. */
    String serve(String path, String type, String body) {
        pages.put(path, new String[]{type, body});
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
