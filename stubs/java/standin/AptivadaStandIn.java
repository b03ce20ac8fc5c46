/*
 * Stand-in for the Aptivada sign-in service (AptivadaService's calls under /aptivada/): keeps the
 * accounts it is given, answers a login with a JWT-shaped token whose payload carries the user id,
 * a password reset for a known address with success and for an unknown one with a message, and
 * keeps the attributes set on an account.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AptivadaStandIn implements HttpHandler {
    /** email -> {user id, password}. */
    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** access token -> user id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** user id -> the attributes set on that account. */
    public static final Map<String, JsonObject> attributes = new ConcurrentHashMap<>();
    /** Paths of the requests received. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Adds an account and returns its user id. */
    public static String addAccount(String email, String password) {
        String id = String.valueOf(1000 + accounts.size());
        accounts.put(email, new String[] {id, password});
        return id;
    }

    public static void reset() {
        accounts.clear();
        tokens.clear();
        attributes.clear();
        requests.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/aptivada/".length());
        requests.add(path);
        String text = StandInServer.readBody(exchange);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String email = body.has("email") ? body.get("email").getAsString() : "";
        String[] account = accounts.get(email);
        JsonObject reply = new JsonObject();
        int status = 200;
        switch (path) {
            case "v1/users/login":
                if (account != null && account[1].equals(body.get("password").getAsString())) {
                    String token = token(account[0]);
                    tokens.put(token, account[0]);
                    JsonObject user = new JsonObject();
                    user.addProperty("id", account[0]);
                    user.addProperty("email", email);
                    reply.addProperty("success", true);
                    reply.add("user", user);
                    reply.addProperty("access_token", token);
                } else {
                    reply.addProperty("success", false);
                    reply.addProperty("message", "The email or password is incorrect.");
                }
                break;
            case "v1/users/reset-password":
                reply.addProperty("success", account != null);
                if (account == null) reply.addProperty("message", "No account uses that email address.");
                break;
            case "v1/users/attributes":
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (id == null) {
                    status = 401;
                    reply.addProperty("success", false);
                    reply.addProperty("message", "Not signed in.");
                } else {
                    attributes.put(id, body.getAsJsonObject("attributes"));
                    reply.addProperty("success", true);
                }
                break;
            default:
                StandInServer.send(exchange, 404, "text/plain", "");
                return;
        }
        StandInServer.send(exchange, status, "application/json", reply.toString());
    }

    /** header.payload.signature, each part base64url; the payload is {"user":{"id":...}}. */
    private static String token(String userId) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"user\":{\"id\":\"" + userId + "\"},\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
    }
}
