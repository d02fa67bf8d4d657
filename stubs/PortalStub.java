// Stands in for the portal that the central home page and the app call at the "portal_origin" setting
// (MainActivity.portalOrigin): POST /api/auth/login (the page's sign-in), GET /api/auth/me (the page's
// session recheck), GET /api/trailers/editorial (the launches screen's editorial feed) and GET
// /api/launches/<section> (the launches screen's pages of new releases, cinema and recent titles). Users, the
// feed and the launches come from portal-data.tsv beside this file (or the file named as second argument); sessions are
// issued and kept here. Run: java stubs/PortalStub.java PORT [DATA_FILE], then set portal_origin to
// http://127.0.0.1:PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub {
    record User(String email, String password, String status) {}
    record Session(String email, long expiresAt) {}

    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<String[]> trailers = new ArrayList<>();
    static final List<String[]> launches = new ArrayList<>();
    static long revision = 0;
    static long sessionMillis = 12 * 3600_000L;
    // Session token -> signed-in user and expiry.
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of("stubs/portal-data.tsv");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "user" -> users.put(f[1].trim().toLowerCase(Locale.ROOT), new User(f[1].trim().toLowerCase(Locale.ROOT), f[2], f[3]));
                case "session-minutes" -> sessionMillis = Long.parseLong(f[1]) * 60_000L;
                case "revision" -> revision = Long.parseLong(f[1]);
                case "trailer" -> trailers.add(f);
                case "launch" -> launches.add(f);
                default -> throw new IllegalArgumentException("Unknown row " + f[0]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/auth/login", PortalStub::login);
        server.createContext("/api/auth/me", PortalStub::me);
        server.createContext("/api/trailers/editorial", PortalStub::editorial);
        server.createContext("/api/launches/", PortalStub::launches);
        server.start();
        System.out.println("PortalStub on " + port);
    }

    static boolean preflight(HttpExchange x) throws IOException {
        // The page runs on the theme origin, so its portal calls are cross-origin.
        x.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        x.getResponseHeaders().add("Access-Control-Allow-Headers", "Authorization, Content-Type");
        x.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        if (!x.getRequestMethod().equals("OPTIONS")) return false;
        x.sendResponseHeaders(204, -1);
        x.close();
        return true;
    }

    static void login(HttpExchange x) throws IOException {
        if (preflight(x)) return;
        if (!x.getRequestMethod().equals("POST")) { send(x, 405, "{\"error\":\"method\"}"); return; }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email").trim().toLowerCase(Locale.ROOT);
        User user = users.get(email);
        // 403, not 401: the page treats 401 as a revoked session, not as a wrong password.
        if (user == null || !user.password().equals(field(body, "password"))) { send(x, 403, "{\"error\":\"Wrong e-mail or password\"}"); return; }
        if (!user.status().equals("active")) { send(x, 403, "{\"error\":\"Account " + user.status() + "\"}"); return; }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, new Session(email, System.currentTimeMillis() + sessionMillis));
        send(x, 200, "{\"token\":\"" + token + "\",\"email\":" + quote(email) + "}");
    }

    static void me(HttpExchange x) throws IOException {
        if (preflight(x)) return;
        String auth = Objects.requireNonNullElse(x.getRequestHeaders().getFirst("Authorization"), "");
        Session session = auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
        User user = session == null ? null : users.get(session.email());
        boolean expired = session != null && session.expiresAt() <= System.currentTimeMillis();
        boolean blocked = user != null && !user.status().equals("active");
        boolean authed = user != null && !expired && !blocked;
        send(x, 200, "{\"requireLogin\":true,\"authed\":" + authed + ",\"expired\":" + expired + ",\"revoked\":" + (session == null) +
            ",\"blocked\":" + blocked + (authed ? ",\"email\":" + quote(user.email()) : "") + "}");
    }

    static void editorial(HttpExchange x) throws IOException {
        if (preflight(x)) return;
        StringBuilder items = new StringBuilder();
        for (String[] t : trailers) {
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":").append(quote(t[1])).append(",\"title\":").append(quote(t[2]))
                .append(",\"videoUrl\":").append(quote(t[3])).append(",\"thumbnailUrl\":").append(quote(t[4]))
                .append(",\"enabled\":").append(Boolean.parseBoolean(t[5])).append('}');
        }
        // Without a revision row the feed is unseeded.
        send(x, 200, "{\"schemaVersion\":1,\"seeded\":" + (revision > 0) + ",\"revision\":" + revision + ",\"items\":[" + items + "]}");
    }

    // One page of a section's rows in file order: ?offset=&limit= (limit 1..50), with the section's total.
    static void launches(HttpExchange x) throws IOException {
        if (preflight(x)) return;
        String section = x.getRequestURI().getPath().substring("/api/launches/".length());
        if (!List.of("launches", "cinema", "recent").contains(section)) { send(x, 404, "{\"error\":\"section\"}"); return; }
        Map<String, Integer> q = new HashMap<>();
        for (String p : Objects.requireNonNullElse(x.getRequestURI().getRawQuery(), "").split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2 && kv[1].matches("\\d{1,6}")) q.put(kv[0], Integer.parseInt(kv[1]));
        }
        List<String[]> rows = launches.stream().filter(l -> l[1].equals(section)).toList();
        int offset = Math.min(q.getOrDefault("offset", 0), rows.size());
        int end = Math.min(rows.size(), offset + Math.max(1, Math.min(50, q.getOrDefault("limit", 20))));
        StringBuilder items = new StringBuilder();
        for (String[] l : rows.subList(offset, end)) {
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":").append(quote(l[2])).append(",\"title\":").append(quote(l[3])).append(",\"mediaType\":").append(quote(l[4]))
                .append(",\"releaseDate\":").append(quote(l[5])).append(",\"badge\":").append(quote(l[6]))
                .append(",\"trailerUrl\":").append(quote(l[7].equals("-") ? "" : l[7])).append(",\"portraitUrl\":").append(quote(l[8]))
                .append(",\"fromNowPlaying\":").append(section.equals("cinema")).append(",\"canWatch\":").append(Boolean.parseBoolean(l[9])).append('}');
        }
        send(x, 200, "{\"section\":" + quote(section) + ",\"offset\":" + offset + ",\"total\":" + rows.size() + ",\"items\":[" + items + "]}");
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }
}
