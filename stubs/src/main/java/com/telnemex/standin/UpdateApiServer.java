// Stand-in for the outside version API that UpdateCheckManager asks: only the version-list route it calls.
package com.telnemex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: UpdateApiServer <port> <project-slug> <versions.json>. Answers GET
 * .../project/<project-slug>/version with the file's JSON array, read again on every request;
 * any other project gets 404.
 */
public final class UpdateApiServer {

    private static final Pattern ROUTE = Pattern.compile(".*/project/([^/]+)/version/?");

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: UpdateApiServer <port> <project-slug> <versions.json>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Update API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " for project " + args[1]);
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one); stop() the returned server when done. */
    public static HttpServer start(int port, String slug, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, slug, file));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String slug, Path file) throws IOException {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        boolean known = "GET".equals(exchange.getRequestMethod()) && route.matches()
                && URLDecoder.decode(route.group(1), StandardCharsets.UTF_8).equals(slug);
        String body = known ? Files.readString(file, StandardCharsets.UTF_8) : "{\"error\":\"not_found\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
