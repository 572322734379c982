// A plain stand-in for the places/directions web services, for running and testing the app here.
// It is not the real service: it answers the app's requests from stubs/places.json and computes
// walking routes as simple "L" shapes. Started and stopped by stubs/server.sh.
package stubs;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage: WebServices PORT KEYSTORE.p12 STOREPASS PLACES.json LOGFILE PARENT_PID
 * (PARENT_PID 0 means: do not watch a parent process.)
 */
public class WebServices {

    /** One entry of places.json. */
    static final class Place {
        String id;
        String name;
        String address;
        LatLng latLng;
        List<String> types = new ArrayList<>();
    }

    private final List<Place> places = new ArrayList<>();
    private final PrintWriter log;

    WebServices(List<Place> places, PrintWriter log) {
        this.places.addAll(places);
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: WebServices PORT KEYSTORE.p12 STOREPASS PLACES.json LOGFILE PARENT_PID");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] pass = args[2].toCharArray();
        long parentPid = Long.parseLong(args[5]);

        if (parentPid > 0) {
            ProcessHandle.of(parentPid).ifPresentOrElse(
                    p -> p.onExit().thenRun(() -> System.exit(0)),
                    () -> System.exit(0));
        }

        List<Place> places = readPlaces(Path.of(args[3]));
        PrintWriter log = new PrintWriter(new FileWriter(args[4], StandardCharsets.UTF_8, true));
        WebServices services = new WebServices(places, log);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", services::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in web services on 127.0.0.1:" + port + " with " + places.size() + " places");
        System.out.flush();
    }

    static List<Place> readPlaces(Path file) throws IOException, JSONException {
        JSONArray array = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).getJSONArray("places");
        List<Place> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Place p = new Place();
            p.id = o.getString("place_id");
            p.name = o.getString("name");
            p.address = o.getString("address");
            p.latLng = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
            JSONArray types = o.getJSONArray("types");
            for (int j = 0; j < types.length(); j++) {
                p.types.add(types.getString(j));
            }
            list.add(p);
        }
        return list;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject reply;
            switch (path) {
                case "/autocomplete":
                    reply = authorized(q) ? autocomplete(q) : status("CONN_AUTH_ERROR");
                    break;
                case "/nearbysearch":
                    reply = authorized(q) ? nearbySearch(q) : status("CONN_AUTH_ERROR");
                    break;
                case "/textsearch":
                    reply = authorized(q) ? textSearch(q) : status("CONN_AUTH_ERROR");
                    break;
                case "/details":
                    reply = authorized(q) ? details(q) : status("CONN_AUTH_ERROR");
                    break;
                case "/sendmessage":
                    reply = sendMessage(ex);
                    break;
                case "/maps/api/directions/json":
                    reply = directions(q);
                    break;
                default:
                    code = 404;
                    reply = new JSONObject().put("error", "unknown path " + path);
            }
            body = reply.toString();
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    static boolean authorized(Map<String, String> q) {
        String token = q.get("token");
        return token != null && !token.isEmpty();
    }

    static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /** "LAT,LNG" to a LatLng, or null when missing or malformed. */
    static LatLng parseLatLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The radius in metres; no limit when missing or malformed. */
    static double parseRadius(String s) {
        try {
            return s == null ? Double.MAX_VALUE : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }

    /** Places passing the test within radius of location, nearest first. */
    List<Place> near(LatLng location, double radius, Predicate<Place> test) {
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (test.test(p) && SphericalUtil.computeDistanceBetween(location, p.latLng) <= radius) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> SphericalUtil.computeDistanceBetween(location, p.latLng)));
        return found;
    }

    // ---- places ----

    JSONObject autocomplete(Map<String, String> q) throws JSONException {
        LatLng location = parseLatLng(q.get("location"));
        String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        if (location == null || input.isEmpty()) {
            return status("INVALID_REQUEST");
        }
        List<Place> found = near(location, parseRadius(q.get("radius")), p -> {
            String name = p.name.toLowerCase(Locale.ROOT);
            if (name.startsWith(input)) {
                return true;
            }
            for (String word : name.split("[^\\p{L}\\p{N}]+")) {
                if (word.startsWith(input)) {
                    return true;
                }
            }
            return false;
        });
        JSONArray predictions = new JSONArray();
        for (Place p : found) {
            String description = p.address.startsWith(p.name + ",") ? p.address : p.name + ", " + p.address;
            predictions.put(new JSONObject().put("description", description).put("place_id", p.id));
        }
        return status(found.isEmpty() ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
    }

    JSONObject nearbySearch(Map<String, String> q) throws JSONException {
        LatLng location = parseLatLng(q.get("location"));
        if (location == null) {
            return status("INVALID_REQUEST");
        }
        String types = q.getOrDefault("types", "");
        List<Place> found = near(location, parseRadius(q.get("radius")), p -> {
            if (types.isEmpty()) {
                return true;
            }
            for (String t : types.split("\\|")) {
                if (p.types.contains(t)) {
                    return true;
                }
            }
            return false;
        });
        return results(found, "vicinity");
    }

    JSONObject textSearch(Map<String, String> q) throws JSONException {
        LatLng location = parseLatLng(q.get("location"));
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        if (location == null || query.isEmpty()) {
            return status("INVALID_REQUEST");
        }
        List<Place> found = near(location, parseRadius(q.get("radius")), p -> {
            if (p.name.toLowerCase(Locale.ROOT).contains(query) || p.address.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
            for (String t : p.types) {
                if (t.replace('_', ' ').contains(query)) {
                    return true;
                }
            }
            return false;
        });
        return results(found, "formatted_address");
    }

    JSONObject details(Map<String, String> q) throws JSONException {
        String id = q.get("placeid");
        if (id == null || id.isEmpty()) {
            return status("INVALID_REQUEST");
        }
        for (Place p : places) {
            if (p.id.equals(id)) {
                return status("OK").put("result", placeJson(p, "formatted_address"));
            }
        }
        return status("NOT_FOUND");
    }

    static JSONObject results(List<Place> found, String addressKey) throws JSONException {
        JSONArray results = new JSONArray();
        for (Place p : found) {
            results.put(placeJson(p, addressKey));
        }
        return status(found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    static JSONObject placeJson(Place p, String addressKey) throws JSONException {
        JSONObject location = new JSONObject().put("lat", p.latLng.latitude).put("lng", p.latLng.longitude);
        return new JSONObject()
                .put("name", p.name)
                .put(addressKey, p.address)
                .put("geometry", new JSONObject().put("location", location))
                .put("types", new JSONArray(p.types))
                .put("place_id", p.id);
    }

    // ---- send message ----

    JSONObject sendMessage(HttpExchange ex) throws IOException, JSONException {
        String line = ex.getRequestURI().getRawQuery();
        if (line == null || line.isEmpty()) {
            // A message sent as a form body instead of a query string is logged the same way.
            try (InputStream in = ex.getRequestBody()) {
                line = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
        line = line.replace('\n', ' ').replace('\r', ' ');
        synchronized (log) {
            System.out.println(line);
            System.out.flush();
            log.println(line);
            log.flush();
        }
        return status("OK");
    }

    // ---- directions ----

    /** Walking speed used for the durations, in metres per second. */
    private static final double WALK_SPEED = 1.4;

    /**
     * Unlike Google's Directions API, no key is checked and the mode and alternatives parameters
     * are ignored. Each valid request gets two walking routes, while the real service defaults to
     * driving and returns one route unless alternatives=true.
     */
    JSONObject directions(Map<String, String> q) throws JSONException {
        LatLng origin = parseLatLng(q.get("origin"));
        LatLng dest = parseLatLng(q.get("destination"));
        if (origin == null || dest == null) {
            return status("INVALID_REQUEST");
        }
        JSONArray routes = new JSONArray();
        for (List<LatLng> corners : routeCorners(origin, dest)) {
            routes.put(routeJson(corners));
        }
        return status("OK").put("routes", routes);
    }

    /**
     * The corner points of two different routes from origin to dest: an "L" along latitude first,
     * and one along longitude first. When they coincide (a shared latitude or longitude), the
     * first goes straight and the second bends through a point offset sideways from the middle.
     */
    static List<List<LatLng>> routeCorners(LatLng origin, LatLng dest) {
        final double eps = 1e-6;
        List<List<LatLng>> routes = new ArrayList<>();
        boolean sameLat = Math.abs(origin.latitude - dest.latitude) < eps;
        boolean sameLng = Math.abs(origin.longitude - dest.longitude) < eps;
        if (!sameLat && !sameLng) {
            routes.add(List.of(origin, new LatLng(dest.latitude, origin.longitude), dest));
            routes.add(List.of(origin, new LatLng(origin.latitude, dest.longitude), dest));
        } else {
            double length = SphericalUtil.computeDistanceBetween(origin, dest);
            double heading = length > 0 ? SphericalUtil.computeHeading(origin, dest) : 0;
            LatLng middle = SphericalUtil.interpolate(origin, dest, 0.5);
            LatLng bend = SphericalUtil.computeOffset(middle, Math.max(50, length * 0.3), heading + 90);
            routes.add(List.of(origin, dest));
            routes.add(List.of(origin, bend, dest));
        }
        return routes;
    }

    /** One route: each stretch between corners split into steps of three points each. */
    static JSONObject routeJson(List<LatLng> corners) throws JSONException {
        int stepsPerStretch = corners.size() == 2 ? 4 : 2;
        JSONArray steps = new JSONArray();
        long total = 0;
        for (int c = 0; c + 1 < corners.size(); c++) {
            LatLng from = corners.get(c);
            LatLng to = corners.get(c + 1);
            for (int s = 0; s < stepsPerStretch; s++) {
                double t0 = (double) s / stepsPerStretch;
                double t1 = (double) (s + 1) / stepsPerStretch;
                List<LatLng> points = List.of(
                        s == 0 ? from : lerp(from, to, t0),
                        lerp(from, to, (t0 + t1) / 2),
                        s + 1 == stepsPerStretch ? to : lerp(from, to, t1));
                long metres = Math.round(SphericalUtil.computeLength(points));
                total += metres;
                // Each step holds only the encoded polyline and the numeric distance and duration
                // values. Steps from the real API also carry text forms of these, start and end
                // locations, and instructions.
                steps.put(new JSONObject()
                        .put("polyline", new JSONObject().put("points", PolyUtil.encode(points)))
                        .put("distance", new JSONObject().put("value", metres))
                        .put("duration", new JSONObject().put("value", Math.round(metres / WALK_SPEED))));
            }
        }
        JSONObject leg = new JSONObject()
                .put("steps", steps)
                .put("distance", new JSONObject().put("value", total))
                .put("duration", new JSONObject().put("value", Math.round(total / WALK_SPEED)));
        // Here a route holds only its legs, with no overview_polyline, bounds or summary as in
        // Google's Directions responses.
        return new JSONObject().put("legs", new JSONArray().put(leg));
    }

    /** A straight line in degrees, so an "L" keeps to its latitude and longitude lines. */
    static LatLng lerp(LatLng a, LatLng b, double t) {
        return new LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t);
    }
}
