/*
 * Keeps per-key byte counters in a static map guarded by lock and mirrors them to the
 * "traffic_logger" preferences. init loads stored Long values once, addTraffic adds to a counter
 * and saves at 16 KiB boundaries, clearAll empties both, and toJson snapshots the map. Before
 * init, addTraffic counts only in memory.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevia.monitor.CloudMonitorService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class TrafficLogger {
    public static final Object lock = new Object();
    public static final HashMap counters = new HashMap();
    public static SharedPreferences prefs;

    public static void init(CloudMonitorService context) {
        synchronized (lock) {
            // Only the first call loads the preferences; later calls do nothing.
            if (prefs == null) {
                prefs = context.getApplicationContext().getSharedPreferences("traffic_logger", Context.MODE_PRIVATE);
                Map<String, ?> all = prefs.getAll();
                for (Map.Entry entry : all.entrySet()) {
                    // Entries that are not Long are skipped.
                    if (entry.getValue() instanceof Long) {
                        counters.put((String) entry.getKey(), (Long) entry.getValue());
                    }
                }
            }
        }
    }

    public static void addTraffic(String key, int size) {
        // Zero or negative sizes change nothing.
        if (size <= 0) return;
        synchronized (lock) {
            Long current = (Long) counters.get(key);
            long total = (current == null ? 0L : current.longValue()) + size;
            counters.put(key, total);
            // Persist only when the total crosses a 16 KiB boundary
            if (prefs != null && total % 16384 < size) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Every counter is rewritten, not just the changed key.
                    for (Map.Entry entry : (Set<Map.Entry>) counters.entrySet()) {
                        editor.putLong((String) entry.getKey(), (Long) entry.getValue());
                    }
                    editor.apply();
                } catch (Throwable t) { }
            }
        }
    }

    public static void clearAll() {
        synchronized (lock) {
            counters.clear();
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
        }
    }

    public static JSONObject toJson() {
        JSONObject json = new JSONObject();
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) counters.entrySet()) {
                try {
                    // A failing put skips only that entry; the rest are still copied.
                    json.put((String) entry.getKey(), entry.getValue());
                } catch (Throwable t) { }
            }
        }
        return json;
    }
}
