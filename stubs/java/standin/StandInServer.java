/*
 * Stand-in for the outside servers the app talks to (the Wallaby config server, the sign-in
 * services, the push server, the weather source and the VAST tracking endpoints): one small
 * HTTP server on this machine, one handler per service under its own path prefix.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** Host and port that the app's settings (R.string.wallaby_server, the config's APIs) name. */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";

    private static HttpServer server;

    private StandInServer() {
    }

    /**
     * Starts the server once per class loader: a server that another (Robolectric sandbox) class
     * loader started is stopped first, so the handlers whose state this loader's callers read serve.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Object other = System.getProperties().get(StandInServer.class.getName());
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            s.createContext("/wallaby/", new WallabyStandIn());
            s.createContext("/aptivada/", new AptivadaStandIn());
            s.createContext("/oauth/", new OAuthStandIn());
            s.createContext("/push/", new PushStandIn());
            s.createContext("/weather/", new WeatherStandIn());
            s.createContext("/vast/", new VastTrackingStandIn());
            s.createContext("/stream/", new StreamStandIn());
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
            System.getProperties().put(StandInServer.class.getName(), s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
