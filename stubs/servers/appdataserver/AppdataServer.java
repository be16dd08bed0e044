package appdataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app data server, which can't be had here: a small HTTP server on the loopback
 * address that serves the files of a folder by their paths (GET /water/foam_0.jpg), and a pack,
 * GET /water/normal_0.zip, as the zip of the folder of that name (water/normal_0/). Anything else
 * gets 404.
 */
public final class AppdataServer {
    private final File root;
    private final HttpServer server;

    public AppdataServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its app data server. */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, path);
        File pack = new File(root, path.replaceAll("\\.zip$", ""));
        byte[] body = null;
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            body = null;
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (path.endsWith(".zip") && pack.isDirectory()) {
            body = zip(pack);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }
}
