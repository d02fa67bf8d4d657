/*
 * Stand-in for the theme hosts the app fetches from: the remote theme host (catalog.json, theme
 * media and figures, Banks manifests; setting "theme_host") and the private static theme host
 * (http://127.0.0.1:56065/private-tv352/...; setting "static_theme_host"). It serves the files held
 * under ROOT by their request path, with exact Content-Length, an ETag of the file's SHA-256
 * (If-None-Match answers 304) and the Banks contract headers the app checks.
 * Run: java stubs/ThemeHostStub.java PORT ROOT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ThemeHostStub {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) { serve(exchange, root); } catch (Exception e) { e.printStackTrace(); }
        });
        server.start();
        System.out.println("ThemeHostStub listening on " + args[0]);
    }

    static void serve(HttpExchange exchange, Path root) throws Exception {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
        String name = file.getFileName().toString();
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
            : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        headers.set("ETag", etag);
        String presentation = exchange.getRequestHeaders().getFirst("X-Presentation-Contract");
        headers.set("X-Figure-Contract", "1");
        headers.set("X-Figure-Scene-Contract", "1");
        headers.set("X-Banks-Contract", "1");
        headers.set("X-Presentation-Contract", "0".equals(presentation) ? "0" : "1");
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
