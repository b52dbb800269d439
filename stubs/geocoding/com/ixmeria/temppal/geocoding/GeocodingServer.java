package com.ixmeria.temppal.geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Stand-in for the maps reverse-geocoding service, on this machine: GET
 * /maps/api/geocode/json?latlng=LAT,LNG answers {"results":[{"formatted_address":...}]} with an
 * address made from the coordinates it is given, and no results without coordinates.
 */
public final class GeocodingServer implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer server;

    private GeocodingServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes any free port. */
    public static GeocodingServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GeocodingServer geocoding = new GeocodingServer(http);
        http.createContext("/maps/api/geocode/json", geocoding);
        http.start();
        return geocoding;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the service gives for a point. */
    public static String addressOf(double latitude, double longitude) {
        return String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String latlng = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("latlng=")) latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        String body;
        try {
            String[] parts = latlng.split(",");
            // At most one result is given, where the real service can list several.
            body = "{\"results\":[{\"formatted_address\":\"" + addressOf(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) + "\"}],\"status\":\"OK\"}";
        } catch (RuntimeException e) {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
