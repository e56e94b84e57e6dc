/*
 * Stand-in for the app's REST API (server.md §4.1), on the JDK's HTTP server at 127.0.0.1:<server.port, 8089>:
 * GET .../meta/<name> serves the object held (loaded from <server.data, stubs/server-data>/meta/<name>.json,
 * or stored by put or PUT .../meta/<name>), 404 with a JSON error body for one it doesn't hold.
 */
package co.prisator.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaServer {
    private final Map<String, String> _objects = new ConcurrentHashMap<>();
    private final HttpServer _server;

    private MetaServer(int port, File dataDir) throws IOException {
        File[] files = new File(dataDir, "meta").listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                put(f.getName().substring(0, f.getName().length() - 5), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static MetaServer start() throws IOException {
        return start(Integer.getInteger("server.port", 8089));
    }

    /** Port 0 takes a free port. */
    public static MetaServer start(int port) throws IOException {
        return new MetaServer(port, new File(System.getProperty("server.data", "stubs/server-data")));
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void put(String name, String json) {
        _objects.put(name, json);
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int i = path.lastIndexOf("/meta/");
        String name = i < 0 ? null : path.substring(i + 6);
        String body;
        int code;
        if (name != null && "PUT".equals(ex.getRequestMethod())) {
            put(name, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            code = 200;
            body = "{}";
        } else if (name != null && "GET".equals(ex.getRequestMethod()) && _objects.containsKey(name)) {
            code = 200;
            body = _objects.get(name);
        } else {
            code = 404;
            body = "{\"error\": {\"code\": \"NOT_FOUND\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
