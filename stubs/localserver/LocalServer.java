// Stand-in for the app's own servers at the placeholder hosts (*.example: book and cover API, Q&A API,
// onboarding, ping, FCM-token API), which can't be reached here. A small HTTP server on 127.0.0.1 (the
// JDK's HttpServer); start() sets the system property "melleza.server" that MyApplication reads to send the
// app's requests for those hosts here, the Host header kept. It records every request, serves the files
// placed under <folder>/<host>/<path>, stores what is posted and serves the last body posted to a path, and
// hands paths to the handlers that an area registers for its API.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.melleza.utils.ServerRouting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalServer {
    private final HttpServer server;
    private final File folder;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private final Map<String, byte[]> posted = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private LocalServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts a server for the files under {@code folder} and points the app at it. */
    public static LocalServer start(File folder) throws IOException {
        LocalServer local = serve(folder);
        System.setProperty(ServerRouting.SETTING, local.address());
        return local;
    }

    /** Starts a server for the files under {@code folder} that only URLs naming {@link #address()} reach. */
    public static LocalServer serve(File folder) throws IOException {
        return new LocalServer(folder);
    }

    /** "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(ServerRouting.SETTING);
        server.stop(0);
    }

    /** Hands the requests for {@code hostAndPath} ("host.example/path/prefix") and below to {@code handler}. */
    public void handle(String hostAndPath, HttpHandler handler) {
        synchronized (handlers) {
            handlers.put(hostAndPath, handler);
        }
    }

    /** Every request so far, as "METHOD host/path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last body posted to {@code hostAndPath}, or null. */
    public String posted(String hostAndPath) {
        byte[] body = posted.get(hostAndPath);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public File folder() {
        return folder;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String key = host + exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + key + (query == null ? "" : "?" + query));
        try {
            HttpHandler handler = handlerFor(key);
            if (handler != null) {
                handler.handle(exchange);
            } else if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                byte[] body = read(exchange.getRequestBody());
                posted.put(key, body);
                respond(exchange, 200, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                File file = new File(folder, key);
                if (file.isFile()) {
                    respond(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                } else if (posted.containsKey(key)) {
                    respond(exchange, 200, null, posted.get(key));
                } else {
                    respond(exchange, 404, "text/plain", ("Not found: " + key).getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private HttpHandler handlerFor(String key) {
        HttpHandler found = null;
        int length = -1;
        synchronized (handlers) {
            for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
                if (key.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                    found = entry.getValue();
                    length = entry.getKey().length();
                }
            }
        }
        return found;
    }

    public static byte[] read(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
