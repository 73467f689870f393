// Stand-in for the app's book server (the eBookRoutes API at the *.example hosts): the handlers the local server
// stand-in (LocalServer) takes for it. It serves a chapter's PDF or zip, or a cover, for a book key ("l") and a
// chapter ("chNo"): a file placed under <folder>/books/<key>/<chNo>.<ext> if there is one, else one made here
// of the size asked for; and the mirror's out.php redirects to the URL it is given.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class BookServer {
    private BookServer() {
    }

    /** Hands the book hosts of the app to {@code server}. */
    public static void register(LocalServer server) {
        for (String host : new String[]{"cover-api.example", "www.cover-api.example", "www.covers.example"}) {
            server.handle(host + "/api/eBookRoutes", exchange -> eBookRoutes(server.folder(), exchange));
        }
        server.handle("www.ebook-mirror.example/out.php", exchange -> {
            exchange.getResponseHeaders().set("Location", query(exchange).get("l"));
            LocalServer.respond(exchange, 302, null, new byte[0]);
        });
    }

    private static void eBookRoutes(File folder, HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = query.get("l");
        String ext = query.getOrDefault("ext", "pdf");
        String chapter = query.getOrDefault("chNo", "cc");
        if (key == null || key.isEmpty() || key.contains("/") || key.contains("..")) {
            LocalServer.respond(exchange, 404, "text/plain", "No such book".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File placed = new File(folder, "books/" + key + "/" + chapter + "." + ext);
        byte[] body;
        String type;
        if (placed.isFile()) {
            body = Files.readAllBytes(placed.toPath());
        } else if ("jpg".equals(ext)) {
            body = cover(key);
        } else {
            body = pdf(key + " chapter " + chapter, Integer.parseInt(query.getOrDefault("size", "1024")));
            if ("zip".equals(ext)) {
                body = zip(chapter + ".pdf", body);
            }
        }
        type = "jpg".equals(ext) ? "image/png" : "zip".equals(ext) ? "application/zip" : "application/pdf";
        LocalServer.respond(exchange, 200, type, body);
    }

    /** A one-page PDF showing {@code title}, padded with a comment to {@code size} bytes. */
    static byte[] pdf(String title, int size) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R>>endobj\n");
        String text = "BT /F1 12 Tf 10 50 Td (" + title + ") Tj ET";
        pdf.append("4 0 obj<</Length ").append(text.length()).append(">>stream\n").append(text)
                .append("\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        while (pdf.length() < size) {
            pdf.append('%');
        }
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A plain cover: one colour made from the key. */
    private static byte[] cover(String key) throws IOException {
        BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (key.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 90, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
