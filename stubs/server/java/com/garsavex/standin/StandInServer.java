// Stand-in for the servers the app calls (remote config, promotions, messages, receipt checks and
// the cross-promotion campaigns with their media and tracking). It answers on this machine, at the
// address the app's URL settings name, from the data files in stubs/server/data, and it logs the
// tracking posts it receives. Receipt checks always answer "not valid".
package com.garsavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer {

    public static final int PORT = 8398;
    private static final Path DATA = Paths.get("stubs", "server", "data");

    private final HttpServer server;
    /** The tracking posts received, as "click: body" or "impression: body". */
    public final List<String> tracking = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/conf", file("conf.json"));
        server.createContext("/crosspromo/", file("promos.json"));
        server.createContext("/mms/", file("message.json"));
        server.createContext("/api/v2/campaigns/placements", file("placements.json"));
        server.createContext("/receipt", answer("{\"valid\":false}"));
        server.createContext("/track/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Whatever follows /track/ becomes the kind, so a post to /track/click is logged
                // as click: and its body.
                String kind = exchange.getRequestURI().getPath().substring("/track/".length());
                String entry = kind + ": " + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                tracking.add(entry);
                System.out.println("stand-in server tracking " + entry);
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the last path segment is used, so /media/a/b.png serves media/b.png, always
                // as image/png.
                Path media = DATA.resolve("media").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
                if (Files.isRegularFile(media)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(media));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static HttpHandler file(final String name) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request body is read and dropped; every path, query and method under this
                // context gets the same file.
                read(exchange.getRequestBody());
                send(exchange, 200, "application/json", Files.readAllBytes(DATA.resolve(name)));
            }
        };
    }

    private static HttpHandler answer(final String json) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                read(exchange.getRequestBody());
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body is sent with length -1, which HttpServer takes as no body, as for the 404
        // above.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in until the process ends. */
    public static void main(String[] args) throws IOException {
        new StandInServer().start();
        System.out.println("stand-in server on http://127.0.0.1:" + PORT);
    }
}
