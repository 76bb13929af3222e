/*
 * Stand-in for the kiosk web service (see README): a small HTTP server on loopback serving a JSON
 * data file {"categories": [], "titles": [], "issues": []} by the protocol the kit's client speaks.
 * Tests and the example start and stop it in-process.
 */
package kioskserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KioskServer {

    private final HttpServer _server;
    private final JsonObject _data;

    private KioskServer(int port, String json) throws IOException {
        _data = JsonParser.parseString(json).getAsJsonObject();
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** Serves json, a data file's text, on the loopback port given. */
    public static KioskServer start(int port, String json) throws IOException {
        return new KioskServer(port, json);
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * GET /collection?params: the objects that match every parameter, ordered by name (issues
     * newest first), then paged by start and count. A collection the data lacks answers 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String collection = exchange.getRequestURI().getPath().substring(1);
        if (!_data.has(collection)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : _data.getAsJsonArray(collection)) {
            if (matches(element.getAsJsonObject(), query))
                found.add(element.getAsJsonObject());
        }
        found.sort("issues".equals(collection)
                ? Comparator.comparing((JsonObject object) -> text(object, "date")).reversed()
                : Comparator.comparing((JsonObject object) -> text(object, "name")));
        int start = Math.min(found.size(), query.containsKey("start") ? Integer.parseInt(query.get("start").get(0)) : 0);
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count").get(0)) : found.size();
        JsonArray answer = new JsonArray();
        for (JsonObject object : found.subList(start, start + Math.min(count, found.size() - start)))
            answer.add(object);

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean matches(JsonObject object, Map<String, List<String>> query) {
        for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
            String key = parameter.getKey();
            List<String> values = parameter.getValue();
            if (key.equals("start") || key.equals("count"))
                continue;
            if (key.equals("id")) {
                if (!values.contains(text(object, "id")))
                    return false;
                continue;
            }
            for (String value : values) {
                boolean kept;
                if (key.equals("search"))
                    kept = text(object, "name").toLowerCase().contains(value.toLowerCase());
                else if (key.equals("since"))
                    kept = text(object, "date").compareTo(value) >= 0;
                else
                    kept = text(object, key).equals(value);
                if (!kept)
                    return false;
            }
        }
        return true;
    }

    /** A field as text; a missing field is empty text. */
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull())
            return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty())
            return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            query.computeIfAbsent(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), key -> new ArrayList<>()).add(value);
        }
        return query;
    }
}
