/*
 * STAND-IN for the map server that MapServerClient asks (the code names a fixed address; no run or
 * test calls it: the emulator JVM's http.proxyHost/http.proxyPort point at this server, which takes
 * the proxy-style request "GET http://<fixed address>/MapSvr/default.do?..." on 127.0.0.1).
 * Protocol as /work/tools/map-protocol.md describes it:
 *   ping  (AppName only)           200, text/xml body
 *   tile  (Action=1, Lon, Lat, ThemeID, LayerID, ScaleMin, ScaleMax)
 *         200, Content-Type image/png, headers topleftx/toplefty/bottomrightx/bottomrighty,
 *         layername, layer, themeid, scale, Content-Length; body a plainly drawn 240x240 PNG of the
 *         grid cell holding (Lon,Lat). The imagery is not rebuilt.
 *   no tile (outside the coverage, or ThemeID 5/Z which the server never serves)
 *         200, text/plain, errorcode: 5
 * Grid: one tile spans a "nice" number of degrees chosen from the scale (ScaleMin, taken as the map
 * scale 1:n at 0.28 mm per pixel); corners are multiples of the span, so every tile of one layer is
 * aligned. Settings (system properties): myway.mapserver.coverage = "west,south,east,north" in
 * degrees (default the whole world to +-85 deg latitude).
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MapServer implements HttpHandler {

    public static final int TILE_PIXELS = 240;
    private static final String THEMES = "0ABCDZ";
    private static final double[] SPANS = {0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 45};

    private HttpServer server;
    private final double[] coverage;
    private int requests;

    public MapServer() {
        coverage = parseCoverage(System.getProperty("myway.mapserver.coverage", "-180,-85,180,85"));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.createContext("/MapSvr/default.do", this);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 404, "text/plain", new HashMap<String, String>(), "not found".getBytes("US-ASCII"));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getRequestCount() {
        return requests;
    }

    public void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            requests++;
        }
        Map<String, String> q = query(ex.getRequestURI());
        Map<String, String> headers = new HashMap<String, String>();
        if (!"1".equals(q.get("Action"))) {
            reply(ex, 200, "text/xml", headers, "<?xml version=\"1.0\"?><MapSvr status=\"up\"/>".getBytes("US-ASCII"));
            return;
        }
        try {
            double lon = Double.parseDouble(q.get("Lon"));
            double lat = Double.parseDouble(q.get("Lat"));
            int theme = Integer.parseInt(q.get("ThemeID"));
            int layer = Integer.parseInt(q.get("LayerID"));
            int scaleMin = Integer.parseInt(q.get("ScaleMin"));
            int scaleMax = Integer.parseInt(q.get("ScaleMax"));
            if (theme < 0 || theme >= THEMES.length() || scaleMax < scaleMin) {
                noTile(ex, 2, -1);
                return;
            }
            if (theme == 5 || lon < coverage[0] || lat < coverage[1] || lon >= coverage[2] || lat >= coverage[3]) {
                noTile(ex, 5, -2);
                return;
            }
            int scale = Math.max(scaleMin, 1);
            BigDecimal span = BigDecimal.valueOf(spanFor(scale));
            BigDecimal west = BigDecimal.valueOf(lon).divide(span, 0, RoundingMode.FLOOR).multiply(span);
            BigDecimal south = BigDecimal.valueOf(lat).divide(span, 0, RoundingMode.FLOOR).multiply(span);
            BigDecimal east = west.add(span);
            BigDecimal north = south.add(span);
            int layerId = layer > 0 ? layer : 1;
            String name = "Standin " + THEMES.charAt(theme) + layerId + " 1:" + scale;
            byte[] png = drawTile(west.doubleValue(), north.doubleValue(), east.doubleValue(), south.doubleValue(),
                    lon, lat, theme, name);
            headers.put("topleftx", Double.toString(west.doubleValue()));
            headers.put("toplefty", Double.toString(north.doubleValue()));
            headers.put("bottomrightx", Double.toString(east.doubleValue()));
            headers.put("bottomrighty", Double.toString(south.doubleValue()));
            headers.put("layername", name);
            headers.put("layer", Integer.toString(layerId));
            headers.put("themeid", String.valueOf(THEMES.charAt(theme)));
            headers.put("scale", Integer.toString(scale));
            reply(ex, 200, "image/png", headers, png);
        } catch (RuntimeException e) {
            noTile(ex, 2, -1);
        }
    }

    /** Degrees per tile for map scale 1:scale at 0.28 mm per pixel, rounded to a value in SPANS. */
    static double spanFor(int scale) {
        double metres = scale * 0.00028 * TILE_PIXELS;
        double degrees = metres / 111320.0;
        double best = SPANS[0];
        for (int i = 0; i < SPANS.length; i++) {
            if (Math.abs(Math.log(SPANS[i] / degrees)) < Math.abs(Math.log(best / degrees))) {
                best = SPANS[i];
            }
        }
        return best;
    }

    private void noTile(HttpExchange ex, int code, int cause) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("errorcode", Integer.toString(code));
        headers.put("errorcause", Integer.toString(cause));
        reply(ex, 200, "text/plain", headers, ("errorcode " + code).getBytes("US-ASCII"));
    }

    private static void reply(HttpExchange ex, int status, String type, Map<String, String> headers, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A plain drawing of the cell: theme colour, a 4x4 graticule, the corner values, the request point. */
    static byte[] drawTile(double west, double north, double east, double south, double lon, double lat, int theme,
            String name) throws IOException {
        Color[] grounds = {new Color(0xF2EFE9), new Color(0xF7F3DC), new Color(0xDDEBC8), new Color(0xCFE3F2),
            new Color(0xEDE0F0), new Color(0xFFFFFF)};
        BufferedImage img = new BufferedImage(TILE_PIXELS, TILE_PIXELS, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(grounds[theme]);
        g.fillRect(0, 0, TILE_PIXELS, TILE_PIXELS);
        g.setColor(new Color(0xB0B0B0));
        for (int i = 1; i < 4; i++) {
            int p = i * TILE_PIXELS / 4;
            g.drawLine(p, 0, p, TILE_PIXELS);
            g.drawLine(0, p, TILE_PIXELS, p);
        }
        g.setColor(new Color(0x606060));
        g.setStroke(new BasicStroke(2f));
        g.drawRect(0, 0, TILE_PIXELS - 1, TILE_PIXELS - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString("N " + north + "  W " + west, 4, 12);
        g.drawString("S " + south + "  E " + east, 4, TILE_PIXELS - 5);
        g.drawString(name, 4, TILE_PIXELS / 2 - 4);
        int x = (int) Math.round((lon - west) / (east - west) * TILE_PIXELS);
        int y = (int) Math.round((north - lat) / (north - south) * TILE_PIXELS);
        g.setColor(new Color(0xC03030));
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 5, x, y + 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static double[] parseCoverage(String s) {
        String[] f = s.split(",");
        return new double[] {Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
            Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())};
    }

    /** Runs the server alone: java standin.MapServer [port]. */
    public static void main(String[] args) throws IOException {
        int port = new MapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("map server stand-in on 127.0.0.1:" + port);
    }
}
