// Stand-in for Supabase's REST API (PostgREST under /rest/v1) as TGGPunish uses it: the tables punishments,
// pending_warnings, player_ips and reports kept in memory; POST inserts (an upsert with
// "Prefer: resolution=merge-duplicates"), GET, PATCH and DELETE with eq. and not.is.null filters; a request
// whose apikey header differs from the key the server was started with is refused.
package standin.supabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves requests one at a time against in-memory lists. Unlike a real Supabase database, it
 * checks no column names or types, fills no column defaults, and keeps nothing beyond the process.
 * Any query part other than select, an eq. filter or not.is.null gets a 400, where PostgREST
 * supports many more operators.
 */
public final class SupabaseStandIn {
    /** Each table's primary key; pending_warnings has none the plug-in sends. */
    private static final Map<String, List<String>> KEYS = Map.of(
            "punishments", List.of("id"),
            "reports", List.of("id"),
            "player_ips", List.of("player_uuid", "ip_address"),
            "pending_warnings", List.of());

    private record Reply(int status, String body) {
    }

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final String key;
    private final HttpServer server;

    private SupabaseStandIn(int port, String key) throws IOException {
        this.key = key;
        KEYS.keySet().forEach(table -> tables.put(table, new ArrayList<>()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SupabaseStandIn start(int port, String key) throws IOException {
        return new SupabaseStandIn(port, key);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SupabaseStandIn <port> <anon-key>");
            System.exit(2);
        }
        SupabaseStandIn supabase = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("[supabase] listening on http://127.0.0.1:" + supabase.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the table's rows in insertion order; empty for an unknown table. */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> copy = new ArrayList<>();
        tables.getOrDefault(table, List.of()).forEach(row -> copy.add(row.deepCopy()));
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (RuntimeException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        System.out.println("[supabase] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        byte[] bytes = reply.body().getBytes(UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
            return error(401, "Invalid API key");
        }
        String path = exchange.getRequestURI().getPath();
        String table = path.startsWith("/rest/v1/") ? path.substring("/rest/v1/".length()) : "";
        List<JsonObject> rows = tables.get(table);
        if (rows == null) {
            return error(404, "relation \"" + table + "\" does not exist");
        }

        List<Predicate<JsonObject>> filters = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            int eq = part.indexOf('=');
            String column = URLDecoder.decode(part.substring(0, Math.max(eq, 0)), UTF_8);
            String condition = URLDecoder.decode(part.substring(eq + 1), UTF_8);
            // select is skipped, so every column of a matching row comes back, whereas PostgREST
            // returns only the selected columns.
            if (column.equals("select")) {
                continue;
            } else if (!column.isEmpty() && condition.startsWith("eq.")) {
                String value = condition.substring(3);
                // Compares the column's text form, so a stored 1 does not match eq.1.0, which
                // PostgreSQL would match by numeric value.
                filters.add(row -> value.equals(text(row.get(column))));
            } else if (!column.isEmpty() && condition.equals("not.is.null")) {
                filters.add(row -> text(row.get(column)) != null);
            } else {
                return error(400, "unsupported query part: " + part);
            }
        }
        Predicate<JsonObject> matches = row -> filters.stream().allMatch(filter -> filter.test(row));

        switch (exchange.getRequestMethod()) {
            case "GET" -> {
                JsonArray result = new JsonArray();
                rows.stream().filter(matches).forEach(row -> result.add(row.deepCopy()));
                return new Reply(200, result.toString());
            }
            case "POST" -> {
                String prefer = exchange.getRequestHeaders().getFirst("Prefer");
                return insert(rows, KEYS.get(table), body, prefer != null && prefer.contains("resolution=merge-duplicates"));
            }
            case "PATCH" -> {
                JsonObject changes = JsonParser.parseString(body).getAsJsonObject();
                rows.stream().filter(matches)
                        .forEach(row -> changes.entrySet().forEach(e -> row.add(e.getKey(), e.getValue().deepCopy())));
                return new Reply(204, "");
            }
            case "DELETE" -> {
                rows.removeIf(matches);
                return new Reply(204, "");
            }
            default -> {
                return error(405, "method not allowed");
            }
        }
    }

    /** Takes one object or an array of them; all or nothing, as in one SQL statement. */
    private Reply insert(List<JsonObject> rows, List<String> keyColumns, String body, boolean merge) {
        JsonElement parsed = JsonParser.parseString(body);
        List<JsonObject> incoming = new ArrayList<>();
        if (parsed.isJsonArray()) {
            parsed.getAsJsonArray().forEach(element -> incoming.add(element.getAsJsonObject()));
        } else {
            incoming.add(parsed.getAsJsonObject());
        }
        for (JsonObject row : incoming) {
            if (keyColumns.stream().anyMatch(column -> text(row.get(column)) == null)) {
                return error(400, "null value in key column " + keyColumns);
            }
            if (!merge && find(rows, keyColumns, row) != null) {
                return error(409, "duplicate key value violates unique constraint on " + keyColumns);
            }
        }
        for (JsonObject row : incoming) {
            JsonObject existing = find(rows, keyColumns, row);
            if (existing == null) {
                rows.add(row.deepCopy());
            } else {
                row.entrySet().forEach(e -> existing.add(e.getKey(), e.getValue().deepCopy()));
            }
        }
        return new Reply(201, "");
    }

    private static JsonObject find(List<JsonObject> rows, List<String> keyColumns, JsonObject row) {
        if (keyColumns.isEmpty()) {
            return null;
        }
        return rows.stream()
                .filter(r -> keyColumns.stream().allMatch(c -> Objects.equals(text(r.get(c)), text(row.get(c)))))
                .findFirst().orElse(null);
    }

    /** A column's value as PostgREST compares it in a filter; null for a missing or null column. */
    private static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static Reply error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return new Reply(status, json.toString());
    }
}
