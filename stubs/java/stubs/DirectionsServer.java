// Stand-in for Google's Directions server (not reachable here): answers
// /maps/api/directions/json on 127.0.0.1 with a straight walk from origin to destination, cut
// into points and encoded as the overview polyline, and ZERO_RESULTS when both are the same point.
package stubs;

import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DirectionsServer {
    private static final int POINTS = 10;
    private final HttpServer server;

    /**
     * Starts on the given port of 127.0.0.1 (0 picks a free one).
     */
    public DirectionsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/directions/json", this::handle);
        server.start();
    }

    /**
     * The base URL to hand to the app's Directions setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Only origin and destination are read, each as "lat,lng"; key, mode and every other
        // parameter are ignored, whereas the real service requires a key and honours them.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        LatLng origin = parse(query.get("origin"));
        LatLng destination = parse(query.get("destination"));
        String body;
        if (origin.lat == destination.lat && origin.lng == destination.lng) {
            body = "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
        } else {
            List<LatLng> path = new ArrayList<>();
            for (int i = 0; i <= POINTS; i++) {
                path.add(new LatLng(origin.lat + (destination.lat - origin.lat) * i / POINTS,
                        origin.lng + (destination.lng - origin.lng) * i / POINTS));
            }
            String encoded = PolylineEncoding.encode(path).replace("\\", "\\\\");
            // Routes carry empty legs and no bounds, distance or duration, all of which the real
            // service returns.
            body = "{\"status\":\"OK\",\"routes\":[{\"summary\":\"straight\",\"legs\":[],"
                    + "\"overview_polyline\":{\"points\":\"" + encoded + "\"}}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static LatLng parse(String latLng) {
        String[] parts = latLng.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }
}
