// Stand-in for the app's FCM-token API (acme-api.example/api/v1/fcm), which can't be reached here: it keeps
// the push token last posted for each device (form fields "fcm" and "dID") and answers 200, or 400 when a
// field is missing.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FcmServer implements HttpHandler {
    /** Device id to its push token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static FcmServer install(LocalServer server) {
        FcmServer fcm = new FcmServer();
        server.handle("acme-api.example/api/v1/fcm", fcm);
        return fcm;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = QaServer.parse(new String(LocalServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String token = form.get("fcm");
        String device = form.get("dID");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && token != null && !token.isEmpty()
                && device != null && !device.isEmpty();
        if (ok) {
            tokens.put(device, token);
        }
        LocalServer.respond(exchange, ok ? 200 : 400, "text/plain", (ok ? "200" : "400").getBytes(StandardCharsets.UTF_8));
    }
}
