// Stand-in for the app's Q&A API (api.bookserver.example; api.example for the older question screen), which
// can't be reached here. It stores the questions and answers posted to /ncert/json and /ncert/answer and
// replies with the status code text that the app reads: "301" when the app's version is older than the
// required one, "401" for a blocked device or a hash that doesn't match its device id, "404" for an answer to
// an unknown question, "509" past a device's daily question quota, else "200". A GET of /ncert/json?c=<chapter>
// lists that chapter's questions with their answers as JSON, for the Q&A page. Every reply allows any origin:
// the app's Q&A pages call it from their file:// origin, which has no cross-origin access of its own.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QaServer implements HttpHandler {
    public final List<Map<String, String>> questions = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> answers = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> blockedDevices = Collections.synchronizedSet(new HashSet<>());
    /** The oldest app version served, e.g. "2.1"; empty serves every version. */
    public volatile String minVersion = "";
    public volatile int dailyQuestions = 20;

    /** Registers a Q&A server for both hosts of the app's Q&A API. */
    public static QaServer install(LocalServer server) {
        QaServer qa = new QaServer();
        server.handle("api.bookserver.example/ncert/", qa);
        server.handle("api.example/ncert/", qa);
        return qa;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String reply;
        if (!post && path.endsWith("/json")) {
            reply = list(parse(exchange.getRequestURI().getRawQuery()).get("c"));
        } else if (post && (path.endsWith("/json") || path.endsWith("/answer"))) {
            Map<String, String> form = parse(new String(LocalServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply = path.endsWith("/json") ? ask(form) : answer(form);
        } else {
            LocalServer.respond(exchange, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            return;
        }
        LocalServer.respond(exchange, 200, post ? "text/plain" : "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String check(Map<String, String> form) {
        if (!minVersion.isEmpty() && compareVersions(form.get("v"), minVersion) < 0) {
            return "301";
        }
        String device = form.get("d");
        if (device == null || blockedDevices.contains(device) || !hex(device).equals(form.get("h"))) {
            return "401";
        }
        return "200";
    }

    private String ask(Map<String, String> form) {
        String status = check(form);
        if (!status.equals("200")) {
            return status;
        }
        long today = System.currentTimeMillis() / 86400000L;
        int count = 0;
        synchronized (questions) {
            for (Map<String, String> q : questions) {
                if (q.get("d").equals(form.get("d")) && Long.parseLong(q.get("day")) == today) {
                    count++;
                }
            }
            if (count >= dailyQuestions) {
                return "509";
            }
            form.put("id", String.valueOf(questions.size() + 1));
            form.put("day", String.valueOf(today));
            questions.add(form);
        }
        return status;
    }

    private String answer(Map<String, String> form) {
        String status = check(form);
        if (!status.equals("200")) {
            return status;
        }
        synchronized (questions) {
            for (Map<String, String> q : questions) {
                if (q.get("id").equals(form.get("qI"))) {
                    answers.add(form);
                    return status;
                }
            }
        }
        return "404";
    }

    /** The chapter's questions, each with the texts of its answers. */
    private String list(String chapter) {
        StringBuilder json = new StringBuilder("[");
        synchronized (questions) {
            for (Map<String, String> q : questions) {
                if (!q.get("c").equals(chapter)) {
                    continue;
                }
                json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(q.get("id")))
                        .append(",\"q\":").append(quote(q.get("q"))).append(",\"t\":").append(quote(q.get("t")))
                        .append(",\"answers\":[");
                String sep = "";
                for (Map<String, String> a : answers) {
                    if (a.get("qI").equals(q.get("id"))) {
                        json.append(sep).append(quote(a.get("a")));
                        sep = ",";
                    }
                }
                json.append("]}");
            }
        }
        return json.append("]").toString();
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares dotted version names part by part; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
