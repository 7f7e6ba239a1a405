/*
 * Remembers, per camera, boxes of labels that are not in the dynamic list, so a new detection that
 * overlaps a remembered box of the same label with IoU of at least 0.70 is reported as static.
 * isStaticDetection normalizes the box by frame size, prunes entries older than two hours, then
 * either refreshes the matching entry or adds a new one. All cameras are persisted together as one
 * JSON array in SharedPreferences; load runs from the constructor and skips expired entries.
 */
package com.fenvevia.monitor.recording.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectionBaseline {
    private static final String PREFS_NAME = "sentry_baseline";
    private static final String KEY_ENTRIES = "baseline_entries_v1";

    
    /**
     * 2 × 60 × 60000 = 7,200,000 ms, so two hours since an entry was last matched.
     */
    private static final long ENTRY_TTL_MS = 2 * 60L * 60_000L;

    
    private static final float STATIC_IOU_THRESHOLD = 0.70f;

    
    private static final int MAX_ENTRIES_PER_CAMERA = 32;

    
    /**
     * Labels here are rejected before any lookup, so they are never stored and never reported as
     * static.
     */
    private static final String[] DYNAMIC_CLASSES = {
        "pessoa", "animal"
    };

    private final Context ctx;
    
    /**
     * Indexed by camera 0 to 3; the generic array needs the unchecked cast in the constructor.
     */
    private final java.util.List<Entry>[] perCamera;
    /**
     * Minute number (epoch ms / 60000) of the last throttled save; starting at 0 means the first
     * match saves.
     */
    private long lastSaveMinute = 0;

    public static class Entry {
        public final String label;
        public final float cx;
        public final float cy;
        public final float w;
        public final float h;
        public final long ts;

        public Entry(String label, float cx, float cy, float w, float h, long ts) {
            this.label = label;
            this.cx = cx;
            this.cy = cy;
            this.w = w;
            this.h = h;
            this.ts = ts;
        }

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("label", label);
            o.put("cx", cx);
            o.put("cy", cy);
            o.put("w", w);
            o.put("h", h);
            o.put("ts", ts);
            return o;
        }

        public static Entry fromJson(JSONObject o) {
            return new Entry(
                    o.optString("label", ""),
                    (float) o.optDouble("cx", 0),
                    (float) o.optDouble("cy", 0),
                    (float) o.optDouble("w", 0),
                    (float) o.optDouble("h", 0),
                    o.optLong("ts", 0)
            );
        }

        /**
         * Entry fields are final, so a refresh is a copy with a new timestamp that the caller
         * stores back with list.set.
         */
        public Entry refresh(long newTs) {
            return new Entry(label, cx, cy, w, h, newTs);
        }
    }

    @SuppressWarnings("unchecked")
    public DetectionBaseline(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.perCamera = new java.util.List[4];
        for (int i = 0; i < 4; i++) perCamera[i] = new java.util.ArrayList<>();
        load();
    }

    
    private static boolean isDynamicClass(String label) {
        for (String c : DYNAMIC_CLASSES) if (c.equals(label)) return true;
        return false;
    }

    
    /**
     * Boxes are center and size, turned into corners; the overlap runs from the larger left/top to
     * the smaller right/bottom. Example: two 0.2 × 0.2 boxes at x 0.5 and 0.6, same y, give
     * intersection 0.1 × 0.2 = 0.02 and union 0.04 + 0.04 − 0.02 = 0.06, so IoU is about 0.33.
     */
    public static float iou(float cx1, float cy1, float w1, float h1,
                             float cx2, float cy2, float w2, float h2) {
        float x1a = cx1 - w1 / 2f, y1a = cy1 - h1 / 2f, x2a = cx1 + w1 / 2f, y2a = cy1 + h1 / 2f;
        float x1b = cx2 - w2 / 2f, y1b = cy2 - h2 / 2f, x2b = cx2 + w2 / 2f, y2b = cy2 + h2 / 2f;
        float x1 = Math.max(x1a, x1b);
        float y1 = Math.max(y1a, y1b);
        float x2 = Math.min(x2a, x2b);
        float y2 = Math.min(y2a, y2b);
        if (x2 <= x1 || y2 <= y1) return 0f;

        float intersection = (x2 - x1) * (y2 - y1);
        float area1 = w1 * h1;
        float area2 = w2 * h2;
        float union = area1 + area2 - intersection;
        return union > 0 ? intersection / union : 0f;
    }

    
    /**
     * A first sighting is stored and returns false; only later matches of that stored entry return
     * true.
     */
    public boolean isStaticDetection(int camIdx, String label, float bboxX1, float bboxY1,
                                     float bboxX2, float bboxY2, int frameW, int frameH) {
        if (camIdx < 0 || camIdx >= perCamera.length) return false;
        if (label == null || isDynamicClass(label)) return false;
        if (frameW <= 0 || frameH <= 0) return false;

        // Normaliza a detecção atual
        float cx = ((bboxX1 + bboxX2) / 2f) / frameW;
        // Example: x1 = 100, x2 = 300, frameW = 1000 gives cx = 0.2 and w = 0.2; abs keeps the
        // width positive if the corners arrive swapped.
        float cy = ((bboxY1 + bboxY2) / 2f) / frameH;
        float w = Math.abs(bboxX2 - bboxX1) / frameW;
        float h = Math.abs(bboxY2 - bboxY1) / frameH;

        long now = System.currentTimeMillis();
        java.util.List<Entry> list = perCamera[camIdx];

        // Procura entry match (mesma classe + IoU normalizado alto)
        boolean matched = false;
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            // Expiry is checked before the label, so stale entries of any label are pruned, though
            // only those scanned before a match ends the loop.
            if (now - e.ts > ENTRY_TTL_MS) {
                // expirada — limpa de uma vez
                list.remove(i);
                // Stepping back keeps the element that shifted into slot i after the removal from
                // being skipped.
                i--;
                continue;
            }
            if (!e.label.equals(label)) continue;
            float iou = iou(cx, cy, w, h, e.cx, e.cy, e.w, e.h);
            if (iou >= STATIC_IOU_THRESHOLD) {
                // Refresh ts — mantém a baseline viva enquanto o objeto
                // continua parado
                list.set(i, e.refresh(now));
                matched = true;
                break;
            }
        }

        if (!matched) {
            // Adiciona nova entrada (LRU eviction se cheia)
            if (list.size() >= MAX_ENTRIES_PER_CAMERA) {
                // remove o mais antigo
                int oldestIdx = 0;
                // Because a match refreshes ts, the smallest ts marks the entry matched least
                // recently.
                long oldestTs = Long.MAX_VALUE;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).ts < oldestTs) {
                        oldestTs = list.get(i).ts;
                        oldestIdx = i;
                    }
                }
                list.remove(oldestIdx);
            }
            // New entries are saved immediately, while matches below only save when the minute
            // changes.
            list.add(new Entry(label, cx, cy, w, h, now));
            save();
        } else {
            // Save throttled (máx 1x por minuto)
            long currentMin = now / 60_000L;
            // At most one save per minute for matches, so persisted timestamps can lag the
            // in-memory ones by up to a minute.
            if (currentMin != lastSaveMinute) {
                lastSaveMinute = currentMin;
                save();
            }
        }
        return matched;
    }

    
    public void clear() {
        for (int i = 0; i < perCamera.length; i++) {
            perCamera[i].clear();
        }
        // Saving the empty lists makes the cleared state persist across restarts.
        save();
    }

    
    public int sizeFor(int camIdx) {
        if (camIdx < 0 || camIdx >= perCamera.length) return 0;
        return perCamera[camIdx].size();
    }

    // ── Persistência ─────────────────────────────────────────────────

    private void load() {
        // Any read or parse error ends loading quietly, keeping the entries added before it.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
            String saved = sp.getString(KEY_ENTRIES, null);
            if (saved == null) return;
            JSONArray arr = new JSONArray(saved);
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing camera index defaults to camera 0; indices outside 0 to 3 are skipped.
                int camIdx = o.optInt("cam", 0);
                if (camIdx < 0 || camIdx >= perCamera.length) continue;
                Entry e = Entry.fromJson(o);
                if (now - e.ts > ENTRY_TTL_MS) continue;
                perCamera[camIdx].add(e);
            }
        } catch (Throwable t) { /* ignora */ }
    }

    /**
     * Flattens every camera into one array, tagging each object with "cam" so load can route it
     * back; apply writes in the background.
     */
    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (int cam = 0; cam < perCamera.length; cam++) {
                for (Entry e : perCamera[cam]) {
                    JSONObject o = e.toJson();
                    o.put("cam", cam);
                    arr.put(o);
                }
            }
            ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_ENTRIES, arr.toString())
                    .apply();
        } catch (Throwable t) { /* ignora */ }
    }
}
