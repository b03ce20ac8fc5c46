/* Stands in for the VAST tracking endpoints of an ad: records each tracking call it gets (path and query). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VastTrackingStandIn implements HttpHandler {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        calls.add(exchange.getRequestURI().toString());
        StandInServer.send(exchange, 200, null, "");
    }
}
