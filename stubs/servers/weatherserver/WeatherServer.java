/*
 * Reads the data file once into a JSON object and serves it through two contexts: handleLocation
 * answers by id, or by the place whose "info" latitude and longitude are nearest, with a squared
 * distance whose longitude gap is scaled by the cosine of the asked latitude; handle checks the
 * location and the request kind, then answer builds the reply. Times go through a UTC ISO pattern:
 * forecast intervals start at the asked time cut down to its hour, so 10:25 with startHour 2 and
 * hours 3 gives 12:00 to 15:00. An unknown request kind gets 400, and an exception, such as an
 * unparsable time, gets 500 with only the exception's class name.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the weather server, which can't be had here: a small HTTP server on the loopback
 * address that answers GET /api/weather?location=ID&request=current|forecast&time=ISO from a data
 * file. The file holds, by location id, the location's digests, its current weather and its
 * forecast intervals as hours after the hour asked for. Current weather is dated at the time
 * asked; an unknown location gets 404. As the location server it answers
 * GET /api/location?id=ID with the place's info ({"server": ...}), kept as "info" in the file;
 * GET /api/location?lat=LAT&lon=LON answers the nearest of its places.
 */
public final class WeatherServer {
    private final JSONObject data;
    private final HttpServer server;

    public WeatherServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/weather", this::handle);
        server.createContext("/api/location", this::handleLocation);
        server.start();
    }

    /** The address to give the app as its weather server. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleLocation(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String id = query.containsKey("id") ? query.get("id") : findNearest(query.get("lat"), query.get("lon"));
        JSONObject location = id == null ? null : data.optJSONObject(id);
        JSONObject info = location == null ? null : location.optJSONObject("info");
        try {
            if (info == null) {
                send(exchange, 404, new JSONObject().put("error", "Unknown location: " + id).toString());
            } else {
                send(exchange, 200, new JSONObject().put("server", info).toString());
            }
        } catch (JSONException e) {
            send(exchange, 500, "{\"error\":\"JSONException\"}");
        }
    }

    /** The id of the place in the file nearest to the position, or null without a position. */
    private String findNearest(String lat, String lon) {
        if (lat == null || lon == null) return null;
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject info = data.optJSONObject(key) == null ? null : data.optJSONObject(key).optJSONObject("info");
            if (info == null) continue;
            double dLat = info.optDouble("latitude") - latitude;
            double dLon = (info.optDouble("longitude") - longitude) * Math.cos(Math.toRadians(latitude));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = key;
            }
        }
        return nearest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String id = query.get("location");
            String request = query.get("request");
            long time = query.containsKey("time") ? parseTime(query.get("time")) : System.currentTimeMillis();
            JSONObject location = id == null ? null : data.optJSONObject(id);
            if (location == null) {
                code = 404;
                body = new JSONObject().put("error", "Unknown location: " + id).toString();
            } else if (!"current".equals(request) && !"forecast".equals(request)) {
                code = 400;
                body = new JSONObject().put("error", "Unknown request: " + request).toString();
            } else {
                body = answer(id, location, request, time).toString();
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String id, JSONObject location, String request, long time) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("serverTime", format(System.currentTimeMillis()));
        result.put("location", new JSONObject()
                .put("id", id)
                .put("digest", new JSONObject().put("value", location.optString("digest")))
                .put("cityDigest", new JSONObject().put("value", location.optString("cityDigest"))));
        if ("current".equals(request)) {
            JSONObject current = new JSONObject(location.getJSONObject("current").toString());
            current.put("updateTime", format(time));
            result.put("current", current);
        } else {
            JSONObject forecast = location.getJSONObject("forecast");
            long hour = time - time % 3600000L;
            JSONArray intervals = new JSONArray();
            JSONArray given = forecast.getJSONArray("intervals");
            for (int i = 0; i < given.length(); i++) {
                JSONObject item = given.getJSONObject(i);
                long start = hour + item.getLong("startHour") * 3600000L;
                intervals.put(new JSONObject()
                        .put("start", format(start))
                        .put("end", format(start + item.getLong("hours") * 3600000L))
                        .put("weather", item.getJSONObject("weather")));
            }
            result.put("forecast", new JSONObject().put("providerId", forecast.optString("providerId")).put("intervals", intervals));
        }
        return result;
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

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String format(long time) {
        return iso().format(new Date(time));
    }

    private static long parseTime(String text) throws java.text.ParseException {
        return iso().parse(text).getTime();
    }
}
