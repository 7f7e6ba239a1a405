// Stands in for the cloud server the app talks to (telemetry, remote requests, recording config):
// a plain HTTP+JSON server on 127.0.0.1 that keeps what the app sends and serves it back, and
// queues the requests a run or a test puts in for the car; it pairs cars through codes the owner's
// phone claims (scan() plays the phone reading the QR on the car's screen).
package cloud;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs and tests drive it through its static methods (the launcher's {@code call cloud.CloudServer ...}):
 * start(port) (0 = any free port; also points the app at it), pair(id, secret), queue(type[, json]),
 * reply(id), latest(route), count(route), release(versionCode, versionName, apkFile),
 * claim(code) or scan() (as the owner's phone would), sessions(), traffic().
 *
 * Routes, each in ROUTES below with a handler method:
 * POST/GET /api/telemetry, POST/GET /api/recording-config (kept, the last served back),
 * GET /api/requests (hands over the queued requests), POST /api/replies (the car's answers),
 * POST/GET /api/sessions (closed trips and charges, kept by id; GET lists them),
 * GET /api/battery-meta/<autoType> (open: the pack it holds for that autoType in battery-meta.txt, else 404).
 * POST /api/update (the newest release, open), GET /api/update/apk (its APK, open),
 * POST /api/pair/code (a new code valid codeTtlSeconds; {replaces} drops the car's old one) and
 * POST /api/pair/status ({code}: waiting, expired, unknown, or once claimed paired with the new
 * vehicle's id and secret, handed over once); both open.
 * Every route but the open ones wants X-Vehicle-Id / X-Vehicle-Secret of a paired vehicle.
 */
public final class CloudServer {
    /** A route's answer to one call; vehicle is the authenticated vehicle id, or null on an open route. */
    public interface Route {
        Object answer(String method, String path, String vehicle, JSONObject body) throws Exception;
    }

    public static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    /** Routes that need no vehicle credentials. */
    public static final List<String> OPEN = new ArrayList<>();

    static {
        ROUTES.put("/api/telemetry", CloudServer::keep);
        ROUTES.put("/api/recording-config", CloudServer::keep);
        ROUTES.put("/api/requests", CloudServer::handOver);
        ROUTES.put("/api/replies", CloudServer::takeReply);
        ROUTES.put("/api/sessions", CloudServer::session);
        ROUTES.put("/api/battery-meta/", CloudServer::batteryMeta);
        OPEN.add("/api/battery-meta/");
        ROUTES.put("/api/update", CloudServer::update);
        OPEN.add("/api/update");
        ROUTES.put("/api/pair/code", CloudServer::issueCode);
        ROUTES.put("/api/pair/status", CloudServer::pairingStatus);
        OPEN.add("/api/pair/code");
        OPEN.add("/api/pair/status");
    }

    public static HttpServer server;
    public static final Map<String, String> vehicles = new HashMap<>();
    public static final Map<String, List<JSONObject>> kept = new HashMap<>();
    public static final List<JSONObject> queued = new ArrayList<>();
    public static final Map<String, JSONObject> replies = new HashMap<>();
    public static final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    public static int nextId = 1;
    /** The newest release a run put in (versionCode, versionName, url), and its APK's bytes. */
    public static JSONObject release = new JSONObject();
    public static byte[] releaseApk;
    /** Pairing codes: code -> {expiresAt} and, once claimed, {vehicleId, vehicleSecret}. */
    public static final Map<String, JSONObject> codes = new HashMap<>();
    public static int codeTtlSeconds = 600;
    static final Random random = new Random();
    /** Body bytes read from and written to the app since the JVM started (AppTraffic answers them). */
    public static final AtomicLong bytesRead = new AtomicLong(), bytesWritten = new AtomicLong();

    /** Starts (or restarts, empty) on 127.0.0.1:port and writes the app's server URL pref. Returns that URL. */
    public static String start(int port) throws IOException {
        stop();
        synchronized (CloudServer.class) {
            return listen(port);
        }
    }

    static String listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (Map.Entry<String, Route> r : ROUTES.entrySet()) {
            Route route = r.getValue();
            boolean open = OPEN.contains(r.getKey());
            server.createContext(r.getKey(), ex -> serve(ex, route, open));
        }
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("BydMonitorPrefs", 0).edit()
                .putString("ServerUrl", url).commit();
        return url;
    }

    public static void stop() {
        HttpServer old;
        synchronized (CloudServer.class) {
            old = server;
            server = null;
        }
        // Outside the lock: stop waits for exchanges, and those take the lock.
        if (old != null) old.stop(0);
        synchronized (CloudServer.class) {
            reset();
        }
    }

    static void reset() {
        vehicles.clear(); kept.clear(); queued.clear(); replies.clear(); codes.clear(); sessions.clear();
        nextId = 1;
        release = new JSONObject();
        releaseApk = null;
        codeTtlSeconds = 600;
    }

    /** Registers a vehicle and stores its credentials in the app, as pairing does. */
    public static synchronized String pair(String id, String secret) {
        vehicles.put(id, secret);
        RuntimeEnvironment.getApplication().getSharedPreferences("BydMonitorPrefs", 0).edit()
                .putString("VehicleID", id).putString("VehicleSecret", secret).commit();
        return "paired " + id;
    }

    /**
     * The owner's phone claims a code the car shows: registers a new vehicle, whose id and secret
     * the car gets on its next status call. Returns the id, or null for an unknown, expired or used code.
     */
    public static synchronized String claim(String code) throws Exception {
        JSONObject c = codes.get(code);
        if (c == null || c.has("vehicleId") || c.getLong("expiresAt") <= System.currentTimeMillis()) return null;
        String id = "car-" + UUID.randomUUID().toString().substring(0, 8);
        String secret = UUID.randomUUID().toString();
        vehicles.put(id, secret);
        c.put("vehicleId", id).put("vehicleSecret", secret);
        return id;
    }

    /** The owner's phone reads the QR on the car's screen (the top window's first picture) and claims it. */
    public static String scan() throws Exception {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = windows.length - 1; i >= 0; i--) {
            Bitmap b = picture(WindowManagerGlobal.getInstance().getRootView(windows[i]));
            if (b == null) continue;
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            return claim(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
        }
        return null;
    }

    static Bitmap picture(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Bitmap b = picture(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /** Queues a request for the car (diagnostics, settings, dataUsage); json adds its fields. Returns its id. */
    public static synchronized String queue(String type, String json) throws Exception {
        JSONObject req = json == null ? new JSONObject() : new JSONObject(json);
        String id = String.valueOf(nextId++);
        queued.add(req.put("id", id).put("type", type));
        return id;
    }

    public static String queue(String type) throws Exception {
        return queue(type, null);
    }

    /** The car's answer to request id, or null while none came. */
    public static synchronized String reply(String id) throws Exception {
        JSONObject r = replies.get(id);
        return r == null ? null : r.toString(2);
    }

    /** The last body the app posted to route, or null. */
    public static synchronized String latest(String route) throws Exception {
        List<JSONObject> l = kept.get(route);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1).toString(2);
    }

    public static synchronized int count(String route) {
        List<JSONObject> l = kept.get(route);
        return l == null ? 0 : l.size();
    }

    /** The sessions received, one a line: id, then distance and energy (trip) or energy and SoC (charge), duration. */
    public static synchronized String sessions() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject s : sessions.values()) {
            sb.append(s.optString("id")).append(' ').append("trip".equals(s.optString("type"))
                    ? s.optDouble("distanceKm") + " km " + s.optDouble("kwhNet") + " kWh (" + s.optString("distSrc") + ")"
                    : s.optDouble("energyKwh") + " kWh soc " + s.optDouble("socStart") + "->" + s.optDouble("socEnd"))
                    .append(' ').append(s.optLong("durationSeconds")).append(" s\n");
        }
        return sb.toString();
    }

    static Object session(String method, String path, String vehicle, JSONObject body) throws Exception {
        if ("GET".equals(method)) return new JSONObject().put("sessions", new JSONArray(sessions.values()));
        // A session sent again (its first answer got lost) replaces the one kept.
        sessions.put(body.getString("id"), body);
        return new JSONObject();
    }

    static Object batteryMeta(String method, String path, String vehicle, JSONObject body) throws Exception {
        String autoType = path.substring(path.lastIndexOf('/') + 1);
        for (String line : Files.readAllLines(Paths.get("stubs/cloud/battery-meta.txt"))) {
            String[] f = line.split(" ", 3);
            if (!line.startsWith("#") && f.length == 3 && f[0].equals(autoType)) {
                return new JSONObject().put("kwh", Double.parseDouble(f[1])).put("model", f[2]);
            }
        }
        return null;
    }

    /** Puts in the newest release: its version and the APK file served at /api/update/apk. */
    public static synchronized String release(int versionCode, String versionName, String apkFile) throws Exception {
        releaseApk = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(apkFile));
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("url", "/api/update/apk");
        return release.toString();
    }

    /** POST /api/update: the newest release (empty while none); GET /api/update/apk: its APK. */
    static Object update(String method, String path, String vehicle, JSONObject body) {
        return path.endsWith("/apk") ? releaseApk : release;
    }

    static Object keep(String method, String path, String vehicle, JSONObject body) {
        List<JSONObject> l = kept.computeIfAbsent(path, k -> new ArrayList<>());
        if ("GET".equals(method)) return l.isEmpty() ? null : l.get(l.size() - 1);
        l.add(body);
        return new JSONObject();
    }

    static Object handOver(String method, String path, String vehicle, JSONObject body) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : queued) out.put(r);
        queued.clear();
        return new JSONObject().put("requests", out);
    }

    static Object takeReply(String method, String path, String vehicle, JSONObject body) {
        replies.put(body.optString("id"), body);
        return new JSONObject();
    }

    static Object issueCode(String method, String path, String vehicle, JSONObject body) throws Exception {
        codes.remove(body.optString("replaces"));
        String code;
        do code = String.format("%06d", random.nextInt(1_000_000)); while (codes.containsKey(code));
        codes.put(code, new JSONObject().put("expiresAt", System.currentTimeMillis() + codeTtlSeconds * 1000L));
        return new JSONObject().put("code", code).put("expiresIn", codeTtlSeconds);
    }

    static Object pairingStatus(String method, String path, String vehicle, JSONObject body) throws Exception {
        String code = body.optString("code");
        JSONObject c = codes.get(code);
        if (c == null) return new JSONObject().put("status", "unknown");
        if (c.has("vehicleId")) {
            codes.remove(code);
            return new JSONObject().put("status", "paired").put("vehicleId", c.getString("vehicleId"))
                    .put("vehicleSecret", c.getString("vehicleSecret"));
        }
        return new JSONObject().put("status", c.getLong("expiresAt") <= System.currentTimeMillis() ? "expired" : "waiting");
    }

    static void serve(HttpExchange ex, Route route, boolean open) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            bytesRead.addAndGet(in.length);
            String raw = new String(in, StandardCharsets.UTF_8);
            String id = ex.getRequestHeaders().getFirst("X-Vehicle-Id");
            String secret = ex.getRequestHeaders().getFirst("X-Vehicle-Secret");
            synchronized (CloudServer.class) {
                boolean known = id != null && secret != null && secret.equals(vehicles.get(id));
                if (!open && !known) { code = 401; answer = new JSONObject().put("error", "unauthorized"); }
                else {
                    answer = route.answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), known ? id : null,
                            raw.isEmpty() ? new JSONObject() : new JSONObject(raw));
                    if (answer == null) { code = 404; answer = new JSONObject().put("error", "not found"); }
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        bytesWritten.addAndGet(out.length);
    }

    /** What the app's connections carried so far, as counted here. */
    public static String traffic() {
        return "read " + bytesRead + " wrote " + bytesWritten;
    }
}
