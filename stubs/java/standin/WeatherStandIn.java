/*
 * Stands in for the weather source: GET /weather/current?lat=..&lon=.. answers the current
 * conditions of the nearest place in a small table, as {"place","tempC","conditions"}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherStandIn implements HttpHandler {
    /** place, latitude, longitude, temperature in degrees Celsius, conditions */
    static final Object[][] TABLE = {
            {"Montreal", 45.50, -73.57, 21.0, "Sunny"},
            {"Toronto", 43.65, -79.38, 18.5, "Cloudy"},
            {"Vancouver", 49.28, -123.12, 12.0, "Rain"},
            {"Quebec City", 46.81, -71.21, -4.0, "Snow"},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], kv[1]);
            }
        }
        if (!exchange.getRequestURI().getPath().endsWith("/current") || !query.containsKey("lat") || !query.containsKey("lon")) {
            StandInServer.send(exchange, 400, "text/plain", "lat and lon wanted");
            return;
        }
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] row : TABLE) {
            // equirectangular distance is enough to tell the nearest of a few places apart
            double dLat = (double) row[1] - lat;
            double dLon = ((double) row[2] - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = row;
            }
        }
        StandInServer.send(exchange, 200, "application/json", String.format(Locale.US,
                "{\"place\":\"%s\",\"tempC\":%.1f,\"conditions\":\"%s\"}", best[0], (double) best[3], best[4]));
    }
}
