/*
 * Stands in for the cardset file server (the hosts cardsets.example and files.example that the
 * cardset screens download from): serves the files of a folder by their path on port 80 of
 * 127.0.0.1, e.g. GET /cardset/legacy/cards60x90.png answers root/cardset/legacy/cards60x90.png,
 * and answers 404 for a path whose file the folder does not hold.
 */
package com.quameto.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CardsetFileServer {
    private final HttpServer server;

    public CardsetFileServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
