/*
 * Stand-in for the servers the gateway forwards to: the POS terminal's local service, the cloud
 * ("remote") and the store's front machine ("market"). It is not one of them; it answers every GET
 * and POST with {"returncode": RETURNCODE, "data": ...}, data being the posted JSON object (or an
 * empty one) with the request's path and query added, and prints each request it gets.
 *
 * Run: java stubs/PosBackend.java PORT [RETURNCODE]   (RETURNCODE defaults to "0")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PosBackend {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String returncode = args.length > 1 ? args[1] : "0";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, returncode));
        server.start();
        System.out.println("PosBackend listening on " + port + ", returncode " + returncode);
    }

    private static void answer(HttpExchange exchange, String returncode) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));

        String fields = "\"path\":" + quote(path) + ",\"query\":" + quote(query == null ? "" : query);
        String inner = body.startsWith("{") && body.endsWith("}") ? body.substring(1, body.length() - 1).trim() : "";
        String data = "{" + (inner.isEmpty() ? "" : inner + ",") + fields + "}";
        byte[] reply = ("{\"returncode\":" + quote(returncode) + ",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
