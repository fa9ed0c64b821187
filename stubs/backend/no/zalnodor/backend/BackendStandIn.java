// Stand-in for the app's own backend server (tap look-ups, place search, routes, round trips,
// the offline area list, custom map packages, image conversion and upload) and for the photo host
// (/images/<name> from the images folder beside it). Every answer is computed from the request and
// the places, addresses, points of interest and areas in /backend-data.json.
package no.zalnodor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@SuppressWarnings("unchecked")
public class BackendStandIn {

    private static BackendStandIn running;

    private HttpServer server;
    private File uploadDir;
    private List<Map<String, Object>> places;
    private List<Map<String, Object>> addresses;
    private List<Map<String, Object>> pois;
    private List<Map<String, Object>> areas;

    public static synchronized BackendStandIn start(int port) {
        if (running != null) {
            return running;
        }
        final BackendStandIn backend = new BackendStandIn();
        try {
            InputStream in = BackendStandIn.class.getResourceAsStream("/backend-data.json");
            Map<String, Object> data = (Map<String, Object>) new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).read();
            in.close();
            backend.places = (List<Map<String, Object>>) data.get("places");
            backend.addresses = (List<Map<String, Object>>) data.get("addresses");
            backend.pois = (List<Map<String, Object>>) data.get("pois");
            backend.areas = (List<Map<String, Object>>) data.get("areas");
            backend.uploadDir = Files.createTempDirectory("backend-upload").toFile();
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        // /convert may fetch a photo from this same server, so requests are served side by side.
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        running = backend;
        return backend;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer = null;
        try {
            if (path.startsWith("/images/")) {
                InputStream in = BackendStandIn.class.getResourceAsStream("/images/" + path.substring("/images/".length()));
                if (in != null) {
                    send(exchange, 200, "image/jpeg", in.readAllBytes());
                    in.close();
                    return;
                }
            } else if (path.startsWith("/convert")) {
                send(exchange, 200, "image/" + query.get("format").replace("jpg", "jpeg"), convert(query.get("url"), Integer.parseInt(query.get("width")), query.get("format"), Integer.parseInt(query.get("quality"))));
                return;
            } else if (path.startsWith("/zalnodorSearch/feature/")) {
                String[] a = args(path, "/zalnodorSearch/feature/");
                answer = feature(Double.parseDouble(a[6]), Double.parseDouble(a[7]), Integer.parseInt(a[8]));
            } else if (path.startsWith("/zalnodorSearch/osmFeature/")) {
                answer = osmFeature(Long.parseLong(args(path, "/zalnodorSearch/osmFeature/")[0]));
            } else if (path.startsWith("/zalnodorSearch/reverse/")) {
                String[] a = args(path, "/zalnodorSearch/reverse/");
                answer = reverse(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            } else if (path.startsWith("/search/geocode/")) {
                answer = geocode(path.substring("/search/geocode/".length()));
            } else if (path.equals("/search/ssr")) {
                answer = ssr(query);
            } else if (path.startsWith("/stifinneren/route/kartverket/hike/")) {
                String[] a = args(path, "/stifinneren/route/kartverket/hike/");
                answer = route(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            } else if (path.startsWith("/stifinneren/circularRoute/")) {
                String[] a = args(path, "/stifinneren/circularRoute/");
                answer = circularRoute(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Integer.parseInt(a[2]));
            } else if (path.equals("/offline_areas.json")) {
                answer = offlineAreas();
            } else if (path.startsWith("/maps/tools/custom_bbox")) {
                String[] a = args(path, "/maps/tools/");
                answer = map("mapid", "custom_" + a[7] + "_" + Integer.toHexString(path.hashCode()));
            } else if (path.startsWith("/upload/") && exchange.getRequestMethod().equals("POST")) {
                answer = upload(args(path, "/upload/")[0], exchange);
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 400, e.toString());
            return;
        }
        if (answer == null) {
            send(exchange, 404, "Ikke funnet: " + path);
        } else {
            StringBuilder out = new StringBuilder();
            write(out, answer);
            send(exchange, 200, out.toString());
        }
    }

    // The point of interest nearest the tap, if it lies within 50 screen pixels at this zoom.
    private Object feature(double lat, double lon, int zoom) {
        double tolerance = 50 * 156543.03 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
        List<Object> hits = new ArrayList<Object>();
        Map<String, Object> poi = byDistance(pois, lat, lon).get(0);
        if (distance(lat, lon, num(poi, "lat"), num(poi, "lon")) <= tolerance) {
            hits.add(poiHit(poi));
        }
        return hits(hits);
    }

    private Object osmFeature(long id) {
        List<Object> hits = new ArrayList<Object>();
        for (Map<String, Object> poi : pois) {
            if (((Number) poi.get("id")).longValue() == id) {
                hits.add(poiHit(poi));
            }
        }
        return hits(hits);
    }

    private Object reverse(double lat, double lon) {
        Map<String, Object> place = byDistance(places, lat, lon).get(0);
        Map<String, Object> source = map("name", place.get("name"), "type", place.get("type"), "elev", (int) Math.round(elevation(lat, lon)));
        List<Object> hits = new ArrayList<Object>();
        hits.add(map("_id", place.get("id"), "_source", source));
        return hits(hits);
    }

    private Object geocode(String q) {
        List<Object> hits = new ArrayList<Object>();
        for (Map<String, Object> place : match(places, q, "name")) {
            hits.add(map("_id", place.get("id"), "_type", "ssr", "_source", map("name", place.get("name"), "type", place.get("type"),
                    "kommune", place.get("kommune"), "fylke", place.get("fylke"), "zoom", place.get("zoom"),
                    "location", map("lat", place.get("lat"), "lon", place.get("lon")))));
        }
        for (Map<String, Object> address : match(addresses, q, "streetName", "fullHouseNumber")) {
            hits.add(map("_id", address.get("id"), "_type", "address", "_source", map("streetName", address.get("streetName"),
                    "fullHouseNumber", address.get("fullHouseNumber"), "kommune", address.get("kommune"), "fylke", address.get("fylke"),
                    "zoom", address.get("zoom"), "location", map("lat", address.get("lat"), "lon", address.get("lon")))));
        }
        return hits(hits);
    }

    private Object ssr(Map<String, String> query) {
        List<Object> rows = new ArrayList<Object>();
        String q = query.containsKey("query") ? query.get("query") : "";
        for (Map<String, Object> place : match(places, q, "name")) {
            double lat = num(place, "lat");
            double lon = num(place, "lon");
            if (query.containsKey("nordUR") && (lat > Double.parseDouble(query.get("nordUR")) || lat < Double.parseDouble(query.get("nordLL"))
                    || lon > Double.parseDouble(query.get("ostUR")) || lon < Double.parseDouble(query.get("ostLL")))) {
                continue;
            }
            rows.add(map("stedsnavn", place.get("name"), "navnetype", place.get("type"), "kommunenavn", place.get("kommune"),
                    "fylkesnavn", place.get("fylke"), "nord", Double.toString(lat), "aust", Double.toString(lon), "zoom", place.get("zoom")));
        }
        Map<String, Object> sokRes = map();
        // Without hits the list is left out; the app then shows its no-result row.
        if (rows.size() > 0) {
            sokRes.put("stedsnavn", rows);
        }
        return map("sokRes", sokRes);
    }

    // A straight line of 20 points; the geometry is encoded at 1E6 (the app divides by 10).
    private Object route(double lat1, double lon1, double lat2, double lon2) {
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i < 20; i++) {
            double t = i / 19.0;
            points.add(new double[]{lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1)});
        }
        double length = length(points);
        Map<String, Object> summary = map("total_distance", (int) Math.round(length),
                "from_place_name", byDistance(places, lat1, lon1).get(0).get("name"),
                "to_place_name", byDistance(places, lat2, lon2).get(0).get("name"),
                "time", time(length), "boundingBox", boundingBox(points));
        return map("route_geometry", encode(points, 1E6), "route_summary", summary, "elev_geometry", elevations(points));
    }

    // Three circles of the asked length through the start, their centres at bearings 0, 120 and
    // 240 degrees; the last element is a summary the app skips.
    private Object circularRoute(double lat, double lon, int km) {
        double radius = km * 1000 / (2 * Math.PI);
        Object startName = byDistance(places, lat, lon).get(0).get("name");
        List<Object> loops = new ArrayList<Object>();
        for (int bearing = 0; bearing < 360; bearing += 120) {
            double[] centre = move(lat, lon, bearing, radius);
            List<double[]> points = new ArrayList<double[]>();
            for (int i = 0; i <= 36; i++) {
                points.add(move(centre[0], centre[1], bearing + 180 + i * 10, radius));
            }
            double length = length(points);
            loops.add(map("route_geometry", encode(points, 1E5), "distance", length, "startPoint", Arrays.asList(lat, lon),
                    "from_place_name", startName, "elev_geometry", elevations(points), "boundingBox", boundingBox(points), "time", time(length)));
        }
        loops.add(map("loops", loops.size(), "km", km));
        return loops;
    }

    // Numbers go out as strings, as DownloadAreasFragment parses them.
    private Object offlineAreas() {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> area : areas) {
            list.add(map("areaid", String.valueOf(area.get("areaid")), "name", area.get("name"), "filename", area.get("filename"),
                    "lat", Double.toString((num(area, "minLat") + num(area, "maxLat")) / 2),
                    "lon", Double.toString((num(area, "minLon") + num(area, "maxLon")) / 2),
                    "minLat", String.valueOf(area.get("minLat")), "minLon", String.valueOf(area.get("minLon")),
                    "maxLat", String.valueOf(area.get("maxLat")), "maxLon", String.valueOf(area.get("maxLon")),
                    "size", String.valueOf(area.get("size")), "size_highdef", String.valueOf(area.get("size_highdef")),
                    "updated", area.get("updated"), "description", area.get("description")));
        }
        return map("areas", list);
    }

    // Takes a raw body or the file part of a multipart body and stores it under the osm id.
    private Object upload(String osmid, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int part = Math.max(indexOf(body, "filename=".getBytes(StandardCharsets.ISO_8859_1), 0), 0);
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part) + 4;
            body = Arrays.copyOfRange(body, start, indexOf(body, boundary, start));
        }
        Files.write(new File(uploadDir, osmid).toPath(), body);
        return map("osmid", Long.parseLong(osmid), "size", body.length);
    }

    // The image at url scaled to width pixels wide, its aspect ratio kept, encoded as format at
    // quality (0-100).
    private static byte[] convert(String url, int width, String format, int quality) throws IOException {
        BufferedImage image = ImageIO.read(new URL(url));
        if (image == null) {
            throw new IOException("Ikke et bilde: " + url);
        }
        BufferedImage scaled = new BufferedImage(width, Math.max(1, Math.round((float) image.getHeight() * width / image.getWidth())), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(scaled, null, null), param);
        stream.close();
        writer.dispose();
        return out.toByteArray();
    }

    private Map<String, Object> poiHit(Map<String, Object> poi) {
        Map<String, Object> source = new LinkedHashMap<String, Object>(poi);
        source.remove("lat");
        source.remove("lon");
        source.put("location", map("lat", Double.toString(num(poi, "lat")), "lon", Double.toString(num(poi, "lon"))));
        if (poi.get("opening_hours") != null) {
            Map<String, Object> hours = new LinkedHashMap<String, Object>((Map<String, Object>) poi.get("opening_hours"));
            hours.put("today", hours.get(LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ROOT)));
            source.put("opening_hours", hours);
        }
        return map("_id", poi.get("id"), "_source", source);
    }

    private static Map<String, Object> hits(List<Object> hits) {
        return map("hits", map("hits", hits));
    }

    // Prefix matches first, then the other case-insensitive substring matches.
    private static List<Map<String, Object>> match(List<Map<String, Object>> list, String q, String... keys) {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> prefix = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> other = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : list) {
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                text.append(text.length() > 0 ? " " : "").append(item.get(key));
            }
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            if (haystack.startsWith(needle)) {
                prefix.add(item);
            } else if (haystack.contains(needle)) {
                other.add(item);
            }
        }
        prefix.addAll(other);
        return prefix;
    }

    private static List<Map<String, Object>> byDistance(List<Map<String, Object>> list, final double lat, final double lon) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(list);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(distance(lat, lon, num(a, "lat"), num(a, "lon")), distance(lat, lon, num(b, "lat"), num(b, "lon")));
            }
        });
        return sorted;
    }

    // Inverse-distance weighting of the three nearest places' heights.
    private double elevation(double lat, double lon) {
        double sum = 0;
        double weights = 0;
        for (Map<String, Object> place : byDistance(places, lat, lon).subList(0, 3)) {
            double d = distance(lat, lon, num(place, "lat"), num(place, "lon"));
            if (d < 1) {
                return num(place, "elev");
            }
            sum += num(place, "elev") / (d * d);
            weights += 1 / (d * d);
        }
        return sum / weights;
    }

    private List<Object> elevations(List<double[]> points) {
        List<Object> list = new ArrayList<Object>();
        double along = 0;
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                along += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
            }
            list.add(map("distance", (int) Math.round(along), "elev", (int) Math.round(elevation(points.get(i)[0], points.get(i)[1]))));
        }
        return list;
    }

    private static double length(List<double[]> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return length;
    }

    // Walking time at 4 km/h.
    private static Map<String, Object> time(double metres) {
        int minutes = (int) Math.round(metres / 4000 * 60);
        return map("hours", minutes / 60, "min", minutes % 60);
    }

    private static Map<String, Object> boundingBox(List<double[]> points) {
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        return map("maxLat", maxLat, "maxLon", maxLon, "minLat", minLat, "minLon", minLon);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] move(double lat, double lon, double bearing, double metres) {
        double b = Math.toRadians(bearing);
        return new double[]{lat + metres * Math.cos(b) / 111320, lon + metres * Math.sin(b) / (111320 * Math.cos(Math.toRadians(lat)))};
    }

    // Polyline encoding; factor 1E5 is the standard one.
    private static String encode(List<double[]> points, double factor) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * factor);
            long lon = Math.round(p[1] * factor);
            for (long value : new long[]{lat - lastLat, lon - lastLon}) {
                value = value < 0 ? ~(value << 1) : value << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static double num(Map<String, Object> item, String key) {
        return ((Number) item.get(key)).doubleValue();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String[] args(String path, String prefix) {
        return path.substring(prefix.length()).split("/");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // Maps, lists, strings, numbers and booleans as JSON; doubles keep their decimal point.
    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(first ? "" : ",");
                first = false;
                write(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                out.append(first ? "" : ",");
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    // Reads the data file: objects, arrays, strings (backslash takes the next character as is),
    // numbers (Double with a decimal point, else Long), true, false and null.
    private static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = (String) read();
                    skip();
                    i++;
                    map.put(key, read());
                    skip();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(read());
                    skip();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\') {
                        i++;
                    }
                    out.append(s.charAt(i));
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
