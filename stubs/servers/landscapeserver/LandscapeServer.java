package landscapeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
 * address. Its API answers from landscapes.json in its folder: GET /api/showcase gives the
 * categories with their landscapes; GET /api/landscape_info?lid=ID gives a landscape's info
 * (name, category, premium, thumbnail, likes, downloads); POST /api/like?cid=CLIENT&amp;lid=ID and /api/dislike
 * count the client's like once and take it back, and answer the info. Other paths are the folder's
 * files (thumbnails; l/ID/ a remote landscape's manifest, landscape.ywlj, and photo). An unknown id or file
 * gets 404.
 */
public final class LandscapeServer {
    private final File root;
    private final JSONObject data;
    private final JSONObject landscapes;
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final HttpServer server;

    public LandscapeServer(File root) throws IOException, JSONException {
        this.root = root;
        data = new JSONObject(new String(Files.readAllBytes(new File(root, "landscapes.json").toPath()), StandardCharsets.UTF_8));
        landscapes = data.getJSONObject("landscapes");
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
        if (request.equals("showcase")) {
            try {
                send(exchange, 200, showcase().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 500, "{\"error\":\"JSONException\"}".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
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
            send(exchange, 200, info(id).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "{\"error\":\"JSONException\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A landscape's info, its likes counted with the clients' likes. */
    private JSONObject info(String id) throws JSONException {
        JSONObject info = new JSONObject(landscapes.getJSONObject(id).toString()).put("id", id);
        Set<String> liked = likes.get(id);
        return info.put("likes", info.optInt("likes") + (liked == null ? 0 : liked.size()));
    }

    private JSONObject showcase() throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray given = data.getJSONArray("categories");
        for (int i = 0; i < given.length(); i++) {
            JSONObject category = new JSONObject(given.getJSONObject(i).toString());
            JSONArray items = new JSONArray();
            for (java.util.Iterator<String> it = landscapes.keys(); it.hasNext(); ) {
                String id = it.next();
                if (category.getString("id").equals(landscapes.getJSONObject(id).optString("category"))) items.put(info(id));
            }
            categories.put(category.put("landscapes", items));
        }
        return new JSONObject().put("categories", categories);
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
