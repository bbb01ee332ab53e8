package org.ralverex.connectiq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Sampleworks Service, a server that can't be had here. It keeps the events
 * POSTed (form-encoded: code, events) for each code, answers 400 without a code, and answers a
 * GET with ?code= with what it holds for that code (what the watch reads), 404 when nothing.
 * Listens on localhost; by hand: java stubs/org/ralverex/connectiq/stubs/SampleworksServiceStub.java [port]
 */
public class SampleworksServiceStub {

    private final HttpServer server;
    private final Map<String, String> events = new ConcurrentHashMap<>();

    public SampleworksServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/calendar";
    }

    public String getEvents(String code) {
        return events.get(code);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> fields = parse(post
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        String code = fields.get("code");
        int status = 200;
        String answer = "stored";
        if (code == null || code.isEmpty()) {
            status = 400;
            answer = "no code";
        } else if (post) {
            events.put(code, fields.getOrDefault("events", ""));
        } else {
            answer = events.get(code);
            if (answer == null) {
                status = 404;
                answer = "unknown code";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SampleworksServiceStub service = new SampleworksServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sampleworks Service stand-in at " + service.getUrl());
    }
}
