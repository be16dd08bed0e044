package landscapeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the landscape server, which can't be had here: a small HTTP server on the loopback
 * address. Its API answers from the landscapes of landscapes.json in its folder:
 * GET /api/landscape_info?lid=ID gives {"id", "likes"}; POST /api/like?cid=CLIENT&amp;lid=ID and
 * /api/dislike count the client's like once and take it back, and answer the same. Other paths are
 * the folder's files (thumbnails). An unknown id or file gets 404.
 */
public final class LandscapeServer {
    private final File root;
    private final JSONObject landscapes;
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final HttpServer server;

    public LandscapeServer(File root) throws IOException, JSONException {
        this.root = root;
        landscapes = new JSONObject(new String(Files.readAllBytes(new File(root, "landscapes.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/", this::handleFile);
        server.start();
    }

    /** The address to give the app as its landscape server. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handleApi(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String id = query.get("lid");
        JSONObject landscape = id == null ? null : landscapes.optJSONObject(id);
        if (landscape == null || !(request.equals("landscape_info") || request.equals("like") || request.equals("dislike"))) {
            send(exchange, 404, "{\"error\":\"Unknown landscape or request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Set<String> liked = likes.computeIfAbsent(id, k -> new HashSet<>());
        String client = String.valueOf(query.get("cid"));
        if (request.equals("like")) liked.add(client);
        if (request.equals("dislike")) liked.remove(client);
        try {
            JSONObject answer = new JSONObject().put("id", id).put("likes", landscape.optInt("likes") + liked.size());
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "{\"error\":\"JSONException\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring(1));
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
