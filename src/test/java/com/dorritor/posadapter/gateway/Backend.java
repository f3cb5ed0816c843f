/*
 * Lets a test start a JSON backend on a free port and change its answer between calls; the
 * recorded requests show exactly what the gateway forwarded.
 */
package com.dorritor.posadapter.gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.StreamUtils;

/** Answers every request with reply; records each as "METHOD path?query body" and its content type. */
public class Backend implements Closeable {
    private final HttpServer server;
    private volatile String reply;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> contentTypes = new CopyOnWriteArrayList<>();

    public Backend() throws IOException {
        // Port 0 takes a free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // An empty body leaves a trailing space, as in "GET /portal/x?a=1 ".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            contentTypes.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            // replying must have run before the first request. reply is volatile, so a change made
            // on the test thread is seen by the server thread.
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public Backend replying(String returncode, String data) {
        // data is inserted unquoted, so it must itself be JSON text such as {"by":"local"}.
        reply = "{\"returncode\":\"" + returncode + "\",\"data\":" + data + "}";
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
