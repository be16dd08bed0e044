package radarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the radar tile server, which can't be had here: a small HTTP server on the loopback
 * address. POST /authorize/token gives an access token (valid for the data file's tokenSeconds);
 * GET /api/vN/capabilities?token= lists the file's layers, each with the times (ms) of its last
 * frames (one each intervalMinutes, the newest at the current interval's start); GET
 * /api/vN/tile/LAYER/TIME/Z/X/Y.png?token= draws that frame's tile, a PNG whose rain band moves
 * with the frame's time. A tile outside the file's region, an unknown layer or frame gets 404; a
 * missing or unknown token 401.
 */
public final class RadarServer {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    public RadarServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its radar server. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The paths asked for so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(path);
        }
        try {
            String[] parts = path.substring(1).split("/");
            if (path.equals("/authorize/token")) {
                String token = UUID.randomUUID().toString();
                int seconds = data.getInt("tokenSeconds");
                synchronized (this) {
                    tokens.put(token, System.currentTimeMillis() + seconds * 1000L);
                }
                send(exchange, 200, "application/json", new JSONObject().put("accessToken", token).put("expiresIn", seconds).toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length < 3 || !parts[0].equals("api")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (!isValid(param(query, "token"))) {
                send(exchange, 401, "text/plain", "Bad token".getBytes(StandardCharsets.UTF_8));
            } else if (parts[2].equals("capabilities")) {
                JSONArray layers = new JSONArray();
                JSONArray ids = data.getJSONArray("layers");
                for (int i = 0; i < ids.length(); i++) layers.put(new JSONObject().put("id", ids.getInt(i)).put("times", new JSONArray(frameTimes())));
                send(exchange, 200, "application/json", new JSONObject().put("layers", layers).toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts[2].equals("tile") && parts.length == 8) {
                int layer = Integer.parseInt(parts[3]);
                long time = Long.parseLong(parts[4]);
                int z = Integer.parseInt(parts[5]);
                int x = Integer.parseInt(parts[6]);
                int y = Integer.parseInt(parts[7].replace(".png", ""));
                if (!hasLayer(layer) || !isFrame(time) || !inRegion(x, y, z)) {
                    send(exchange, 404, "text/plain", "No tile".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", drawTile(time));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized boolean isValid(String token) {
        Long expires = token == null ? null : tokens.get(token);
        return expires != null && expires > System.currentTimeMillis();
    }

    private boolean hasLayer(int id) throws JSONException {
        JSONArray ids = data.getJSONArray("layers");
        for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }

    /** The frames' times, oldest first; the newest is the start of the interval now. */
    private List<Long> frameTimes() throws JSONException {
        long interval = data.getInt("intervalMinutes") * 60000L;
        long newest = System.currentTimeMillis() / interval * interval;
        int count = data.getInt("frames");
        List<Long> times = new ArrayList<>();
        for (int i = count - 1; i >= 0; i--) times.add(newest - i * interval);
        return times;
    }

    /** A frame's time, the frames' or (just after a new interval began) the one before them. */
    private boolean isFrame(long time) throws JSONException {
        List<Long> times = frameTimes();
        long interval = data.getInt("intervalMinutes") * 60000L;
        return time % interval == 0 && time <= times.get(times.size() - 1) && time >= times.get(0) - interval;
    }

    /** Whether the Web Mercator tile overlaps the region. */
    private boolean inRegion(int x, int y, int z) throws JSONException {
        JSONObject r = data.getJSONObject("region");
        double n = 1 << z;
        double west = x / n * 360 - 180;
        double east = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        return west < r.getDouble("east") && east > r.getDouble("west") && south < r.getDouble("north") && north > r.getDouble("south");
    }

    /** A transparent tile with a rain band whose place and colour follow the frame's time. */
    private byte[] drawTile(long time) throws IOException, JSONException {
        int step = (int) (time / (data.getInt("intervalMinutes") * 60000L) % 8);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 120 + step * 16, 255 - step * 16, 160));
        g.fillRect(step * 28, 0, 64, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
