/*
 * Stand-in for the Wallaby config server: GET /wallaby/<apiVersion>/<site>/<versionCode>/config
 * answers with stubs/wallaby/sample.json, merged with a variant file (e.g. status0.json) chosen by
 * the static field or by a site name that names one. Credentials are the HTTP Basic key/secret of
 * R.string.wallaby_key/wallaby_secret (read from src/main/res/values/main.xml); others get 401.
 * ETag and Cache-Control let Volley cache the answer and revalidate it (304). GET /wallaby/media/<file>
 * and /wallaby/pages/<file>, which the config names, answer with stubs/wallaby/media/ and pages/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WallabyStandIn implements HttpHandler {
    static final Path DIR = Paths.get("stubs", "wallaby");
    private static final Pattern CONFIG_PATH = Pattern.compile("/wallaby/[^/]+/([A-Za-z0-9._-]+)/\\d+/config");
    private static final Pattern FILE_PATH = Pattern.compile("/wallaby/((media|pages)/[A-Za-z0-9_-]+\\.(png|html))");

    /** Variant file name without ".json" merged over sample.json; null = by site name. */
    public static volatile String variant;
    /** The secret to accept instead of R.string.wallaby_secret (a test's refused credential). */
    public static volatile String expectedSecret;
    /** When set, every request gets 503, as a server that is out of reach. */
    public static volatile boolean down;
    /** Paths of the requests received. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static void reset() {
        variant = null;
        expectedSecret = null;
        down = false;
        requests.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher m = CONFIG_PATH.matcher(path);
        Matcher file = FILE_PATH.matcher(path);
        Path found = file.matches() ? DIR.resolve(file.group(1)) : null;
        if (down) {
            StandInServer.send(exchange, 503, "text/plain", "");
        } else if (found != null && Files.isRegularFile(found)) {
            exchange.getResponseHeaders().set("Content-Type", "png".equals(file.group(3)) ? "image/png" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, Files.size(found));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(found, out);
            }
        } else if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            StandInServer.send(exchange, 404, "text/plain", "");
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.send(exchange, 401, "text/plain", "");
        } else {
            String name = variant != null ? variant : m.group(1);
            JsonObject config = read("sample");
            if (!"sample".equals(name) && Files.exists(DIR.resolve(name + ".json"))) merge(config, read(name));
            String body = config.toString();
            String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=0");
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                StandInServer.send(exchange, 304, null, "");
            } else {
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", body);
            }
        }
    }

    private static boolean authorized(String header) throws IOException {
        if (header == null || !header.startsWith("Basic ")) return false;
        String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        String secret = expectedSecret != null ? expectedSecret : appString("wallaby_secret");
        return given.equals(appString("wallaby_key") + ":" + secret);
    }

    /** A string of the app's own resources (src/main/res/values/main.xml). */
    static String appString(String name) throws IOException {
        String xml = new String(Files.readAllBytes(Paths.get("src", "main", "res", "values", "main.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve(name + ".json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Objects merge key by key; anything else replaces. */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }
}
