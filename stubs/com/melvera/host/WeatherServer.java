package com.melvera.host;

import com.quanotra.EML.MapData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the weather server (OpenWeatherMap): HTTP on 127.0.0.1 (a free port), reached as the
 * JVM's HTTP proxy (http.proxyHost/http.proxyPort), since the app names the server's host. It
 * answers
 * <ul>
 * <li>/data/2.5/weather?lat=..&amp;lon=.. with the weather computed from the position:
 * {"weather":[{"description":..,"icon":..}],"main":{"temp":..,"temp_min":..,"temp_max":..},"name":..},
 * temperatures in Celsius (27 at the equator, 0.3 less a degree of latitude; the high 3 more, the low
 * 4 less), the condition chosen from the coordinates (snow at 0 or less), the name that of the
 * map data's area holding the position, else the coordinates; 400 without a valid position;</li>
 * <li>/img/w/&lt;icon&gt;.png, the condition's icon: a 16x16 PNG of the condition's colour.</li>
 * </ul>
 */
public final class WeatherServer {

    /** Description, icon and icon colour of each condition; snow is the last. */
    private static final String[][] CONDITIONS = {
        {"clear sky", "01d", "ffd700"},
        {"few clouds", "02d", "b0c4de"},
        {"broken clouds", "04d", "808080"},
        {"rain", "10d", "1e90ff"},
        {"thunderstorm", "11d", "4b0082"},
        {"mist", "50d", "dcdcdc"},
        {"snow", "13d", "ffffff"},
    };

    private final MapData mMapData;
    private final HttpServer mServer;

    /**
     * Starts the server.
     *
     * @param mapData the engine stand-in's map data file, whose areas name the places
     */
    public WeatherServer(File mapData) throws IOException {
        mMapData = MapData.read(mapData);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    /**
     * @return the port, to be set as http.proxyPort (with http.proxyHost 127.0.0.1)
     */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/data/2.5/weather")) {
            body = weather(exchange.getRequestURI().getRawQuery());
        } else if (path.startsWith("/img/w/") && path.endsWith(".png")) {
            body = icon(path.substring("/img/w/".length(), path.length() - ".png".length()));
        }
        if (body == null) {
            exchange.sendResponseHeaders(path.equals("/data/2.5/weather") ? 400 : 404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * @return the weather at the query's lat and lon, or null without them
     */
    private byte[] weather(String query) {
        Double lat = null;
        Double lon = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            final String[] pair = parameter.split("=", 2);
            try {
                if (pair[0].equals("lat")) {
                    lat = Double.valueOf(pair[1]);
                } else if (pair[0].equals("lon")) {
                    lon = Double.valueOf(pair[1]);
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return null;
        }
        final double temp = 27 - 0.3 * Math.abs(lat);
        final String[] condition = temp <= 0 ? CONDITIONS[CONDITIONS.length - 1]
                : CONDITIONS[(int) (Math.abs(lat) + Math.abs(lon)) % (CONDITIONS.length - 1)];
        final String json = String.format(Locale.US,
                "{\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f},\"name\":\"%s\"}",
                condition[0], condition[1], temp, temp - 4, temp + 3, placeName(lat, lon));
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private String placeName(double lat, double lon) {
        for (MapData.MapArea area : mMapData.mMaps) {
            if (lat >= area.mSouthWest.getLatitude() && lat <= area.mNorthEast.getLatitude()
                    && lon >= area.mSouthWest.getLongitude() && lon <= area.mNorthEast.getLongitude()) {
                return area.mName;
            }
        }
        return String.format(Locale.US, "%.2f, %.2f", lat, lon);
    }

    /**
     * @return the PNG of the condition with the icon code, or null for an unknown code
     */
    private static byte[] icon(String code) throws IOException {
        for (String[] condition : CONDITIONS) {
            if (condition[1].equals(code)) {
                final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 16 * 16; i++) {
                    image.setRGB(i % 16, i / 16, Integer.parseInt(condition[2], 16));
                }
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return png.toByteArray();
            }
        }
        return null;
    }
}
