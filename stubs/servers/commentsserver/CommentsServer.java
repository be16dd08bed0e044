package commentsserver;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the comments server, which can't be had here: a small HTTP server on the loopback
 * address, seeded from comments.json in its folder and keeping what it is sent in memory. Bodies
 * are JSON; every answer has "success" (and "message" when false). GET /commenter/token/new gives
 * a new anonymous commenter's "commenterToken"; POST /commenter/update-name {commenterToken, name}
 * names it; POST /comment/rootlist {path} gives the thread's "comments" (commentHex, commenterHex,
 * markdown, parentHex: "root" or a comment's, date in ms) and the "commenters" by hex ({name});
 * POST /comment/new {commenterToken, path, markdown, parentHex} adds a comment of a named
 * commenter and gives its "commentHex". A blank name or text, an unknown token or parent is
 * refused; other paths get 404.
 */
public final class CommentsServer {
    private final JSONObject commenters;
    private final JSONObject threads;
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public CommentsServer(File root) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(root, "comments.json").toPath()), StandardCharsets.UTF_8));
        commenters = data.getJSONObject("commenters");
        threads = data.getJSONObject("threads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its comments server. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject answer;
            if (path.equals("/commenter/token/new")) {
                answer = newToken();
            } else if (exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                switch (path) {
                    case "/comment/rootlist": answer = list(body); break;
                    case "/comment/new": answer = newComment(body); break;
                    case "/commenter/update-name": answer = updateName(body); break;
                    default: answer = null;
                }
            } else {
                answer = null;
            }
            if (answer == null) send(exchange, 404, new JSONObject().put("success", false).put("message", "Unknown request"));
            else send(exchange, 200, answer);
        } catch (JSONException e) {
            send(exchange, 400, "{\"success\":false,\"message\":\"Bad JSON\"}");
        }
    }

    private JSONObject newToken() throws JSONException {
        String token = hex(32);
        String commenter = hex(16);
        tokens.put(token, commenter);
        commenters.put(commenter, new JSONObject().put("name", ""));
        return new JSONObject().put("success", true).put("commenterToken", token);
    }

    private JSONObject list(JSONObject body) throws JSONException {
        JSONArray thread = threads.optJSONArray(body.optString("path"));
        return new JSONObject().put("success", true).put("comments", thread == null ? new JSONArray() : thread).put("commenters", commenters);
    }

    private JSONObject newComment(JSONObject body) throws JSONException {
        String commenter = tokens.get(body.optString("commenterToken"));
        String markdown = body.optString("markdown").trim();
        String parent = body.optString("parentHex", "root");
        JSONArray thread = threads.optJSONArray(body.optString("path"));
        if (commenter == null) return refusal("Unknown commenter token");
        if (commenters.getJSONObject(commenter).optString("name").isEmpty()) return refusal("The commenter has no name");
        if (markdown.isEmpty()) return refusal("Empty comment");
        if (!parent.equals("root") && !has(thread, parent)) return refusal("Unknown parent comment");
        if (thread == null) threads.put(body.optString("path"), thread = new JSONArray());
        String hex = hex(16);
        thread.put(new JSONObject().put("commentHex", hex).put("commenterHex", commenter).put("markdown", markdown)
            .put("parentHex", parent).put("date", System.currentTimeMillis()));
        return new JSONObject().put("success", true).put("commentHex", hex);
    }

    private JSONObject updateName(JSONObject body) throws JSONException {
        String commenter = tokens.get(body.optString("commenterToken"));
        String name = body.optString("name").trim();
        if (commenter == null) return refusal("Unknown commenter token");
        if (name.isEmpty()) return refusal("Empty name");
        commenters.getJSONObject(commenter).put("name", name);
        return new JSONObject().put("success", true);
    }

    private static boolean has(JSONArray thread, String hex) throws JSONException {
        for (int i = 0; thread != null && i < thread.length(); i++) {
            if (thread.getJSONObject(i).getString("commentHex").equals(hex)) return true;
        }
        return false;
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private String hex(int digits) {
        StringBuilder s = new StringBuilder();
        while (s.length() < digits) s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
