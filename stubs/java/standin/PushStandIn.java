/*
 * Stands in for the push server: keeps device registrations, message events, each app's topics
 * and each device's subscriptions, and answers from what it keeps.
 *   POST devices (a registration), POST events (an event), GET topics?app_id=,
 *   GET subscriptions?device_id=, POST subscriptions (device_id and its subscriptions).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushStandIn implements HttpHandler {
    public static final List<JsonObject> registrations = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    /** app id to its topics ({"id", "name"}). */
    public static final Map<String, JsonArray> topics = new ConcurrentHashMap<>();
    /** device id to topic id to subscribed. */
    public static final Map<String, Map<String, Boolean>> subscriptions = new ConcurrentHashMap<>();

    static {
        JsonArray sample = new JsonArray();
        for (String[] topic : new String[][]{{"news", "News"}, {"contests", "Contests"}, {"concerts", "Concerts"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("id", topic[0]);
            o.addProperty("name", topic[1]);
            sample.add(o);
        }
        topics.put("lazer1033", sample);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/push/".length());
        Map<String, String> query = query(exchange.getRequestURI().getQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals("devices")) {
            registrations.add(JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject());
        } else if (post && path.equals("events")) {
            events.add(JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject());
        } else if (!post && path.equals("topics")) {
            JsonArray list = topics.get(query.get("app_id"));
            StandInServer.send(exchange, 200, "application/json", list != null ? list.toString() : "[]");
            return;
        } else if (post && path.equals("subscriptions")) {
            JsonObject update = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
            Map<String, Boolean> kept = subscriptions.computeIfAbsent(update.get("device_id").getAsString(), k -> new ConcurrentHashMap<>());
            for (JsonElement s : update.getAsJsonArray("subscriptions")) {
                kept.put(s.getAsJsonObject().get("topic_id").getAsString(), s.getAsJsonObject().get("subscribed").getAsBoolean());
            }
        } else if (!post && path.equals("subscriptions")) {
            JsonArray list = new JsonArray();
            subscriptions.getOrDefault(query.get("device_id"), Collections.emptyMap()).forEach((topic, subscribed) -> {
                JsonObject o = new JsonObject();
                o.addProperty("topic_id", topic);
                o.addProperty("subscribed", subscribed);
                list.add(o);
            });
            StandInServer.send(exchange, 200, "application/json", list.toString());
            return;
        } else {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        StandInServer.send(exchange, 200, "application/json", "{}");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
