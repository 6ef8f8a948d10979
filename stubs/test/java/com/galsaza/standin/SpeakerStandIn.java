// Stand-in for a speaker on the network, for runs and tests: an HTTP server on 127.0.0.1 on a free
// port that holds a TuneIn token (set by the caller, as the sign-in service would), answers it and
// drops it, and records each request it gets (play, pause, the source, the play position).
package com.galsaza.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeakerStandIn {
    public volatile String token;
    /**
     * The paths of the requests answered, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> lastQuery = new HashMap<>();
    private HttpServer server;

    public SpeakerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * host:port, for DeviceItem.address.
     */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The query parameters of the last request on that path.
     */
    public synchronized Map<String, String> last(String path) {
        return lastQuery.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        int code = 200;
        String body = "OK";
        switch (path) {
            case "/tunein/token":
                JsonObject json = new JsonObject();
                json.addProperty("access_token", token);
                body = json.toString();
                break;
            case "/tunein/logout":
                token = null;
                break;
            case "/play":
            case "/pause":
            case "/playSource":
            case "/tunein/position":
                break;
            default:
                code = 404;
                body = "unknown request";
        }
        synchronized (this) {
            lastQuery.put(path, query);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        received.add(path);
    }
}
