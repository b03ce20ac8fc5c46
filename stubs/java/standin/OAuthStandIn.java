/*
 * Stand-in for an OAuth 2.0 sign-in server under /oauth/: "authorize" redirects to the client's
 * redirect URI with a code, "token" exchanges a code (checking the PKCE verifier and the client
 * authentication) or a refresh token (rotated on each use unless rotate is off), and "logout"
 * redirects to the post-logout URI.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OAuthStandIn implements HttpHandler {
    public static final String CLIENT_ID = "lazer1033-app";
    public static final String CLIENT_SECRET = "lazer1033-secret";
    /** The refresh tokens that are valid now; using one replaces it with a new one. */
    public static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** Whether a refresh replaces the refresh token; a server may keep it (RFC 6749, section 6). */
    public static volatile boolean rotate = true;
    /** How long a token request waits for its answer, as on a slow network. */
    public static volatile long delayMillis;
    /** The form fields of each token request received. */
    public static final List<Map<String, String>> tokenRequests = new CopyOnWriteArrayList<>();
    /** code -> {redirect URI, PKCE challenge or null}. */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();

    public static void reset() {
        refreshTokens.clear();
        tokenRequests.clear();
        rotate = true;
        delayMillis = 0;
        codes.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/oauth/".length());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "authorize": {
                String redirect = query.get("redirect_uri");
                // Codes are issued at once with no sign-in step, and the redirect carries no state
                // parameter even when the request sent one, unlike an RFC 6749 server, which must
                // return state unchanged.
                if (!CLIENT_ID.equals(query.get("client_id")) || redirect == null || !"code".equals(query.get("response_type"))) {
                    StandInServer.send(exchange, 400, "text/plain", "invalid authorization request");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, new String[] {redirect, query.get("code_challenge")});
                redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                return;
            }
            case "token":
                token(exchange, form(StandInServer.readBody(exchange)));
                return;
            case "logout": {
                String redirect = query.get("post_logout_redirect_uri");
                // The post-logout URI is followed as given and any state parameter is dropped,
                // whereas an OpenID Connect provider passes state back on this redirect.
                if (redirect != null) redirect(exchange, redirect);
                else StandInServer.send(exchange, 200, "text/plain", "signed out");
                return;
            }
            default:
                StandInServer.send(exchange, 404, "text/plain", "");
        }
    }

    private static void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        tokenRequests.add(form);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean clientOk = auth != null
                ? auth.equals("Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8)))
                : CLIENT_ID.equals(form.get("client_id"));
        if (!clientOk) {
            error(exchange, 401, "invalid_client");
            return;
        }
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] code = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (code == null || !code[0].equals(form.get("redirect_uri"))
                    || (code[1] != null && !code[1].equals(challenge(form.get("code_verifier"))))) {
                error(exchange, 400, "invalid_grant");
                return;
            }
        } else if (!"refresh_token".equals(form.get("grant_type"))) {
            error(exchange, 400, "unsupported_grant_type");
            return;
        } else if (form.get("refresh_token") == null
                || !(rotate ? refreshTokens.remove(form.get("refresh_token")) : refreshTokens.contains(form.get("refresh_token")))) {
            error(exchange, 400, "invalid_grant");
            return;
        }
        // The access token is not recorded, so nothing here can later check or revoke it, and
        // expires_in is always 3600 seconds.
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", "at-" + UUID.randomUUID());
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", 3600);
        if (rotate || !"refresh_token".equals(form.get("grant_type"))) {
            String refresh = "rt-" + UUID.randomUUID();
            refreshTokens.add(refresh);
            reply.addProperty("refresh_token", refresh);
        }
        StandInServer.send(exchange, 200, "application/json", reply.toString());
    }

    /** The S256 PKCE challenge of a verifier (null for none). */
    private static String challenge(String verifier) {
        if (verifier == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String error) throws IOException {
        StandInServer.send(exchange, status, "application/json", "{\"error\":\"" + error + "\"}");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.send(exchange, 302, null, "");
    }

    /** Fields of a query string or form body. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
