/*
 * Wraps the recording_prefs SharedPreferences with typed getters and setters for recording,
 * sentry, gear, proximity and storage settings, each with a fixed default when the key is missing.
 * getRecordingDir resolves the storage path: when use_external is set, it scans /storage for a
 * card-like folder, then checks that the folder can be written and otherwise falls back to an
 * app-owned rec directory. Gear sets are stored as string sets and converted through parseGears
 * and formatGears.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages recording preferences and settings.
 */
public final class RecordingPrefs {

    static final String PREFS_NAME = "recording_prefs";
    static final String TAG = "RecordingPrefs";
    static final String KEY_RECORDING_ENABLED = "recording_enabled";
    static final String KEY_SENTRY_ENABLED = "sentry_enabled";
    static final String KEY_START_GEARS = "start_gears";
    static final String KEY_STOP_GEARS = "stop_gears";
    static final String KEY_USE_EXTERNAL = "use_external";
    static final String KEY_STORAGE_PATH_EXT = "storage_path_ext";
    static final String KEY_STORAGE_PATH_INT = "storage_path_int";
    /**
     * This is both the default internal path and the target of the migration in getStoragePath.
     */
    static final String PATH_INT_DEFAULT = "/storage/emulated/0/SentryEv/rec";
    /**
     * Zones 0 to 7 are valid; isProxZoneEnabled returns false for anything outside that range.
     */
    static final int PROX_ZONES = 8;
    static final String KEY_PROX_ZONE_PREFIX = "prox_zone_";
    static final String KEY_SEGMENT_MIN = "segment_min";
    static final String KEY_CAMERA_RECORD = "camera_record";
    static final String KEY_SENTRY_FB_BIAS_PREFIX = "sentry_fb_bias_";

    public final SharedPreferences prefs;

    // --- Root Detection ---
    
    /**
     * Detecta automaticamente o UUID do cart\u00e3o SD e retorna o caminho de grava\u00e7\u00e3o.
     * Procura por pasta com formato "XXXX-XXXX" em /storage/
     */
    public static String findRecordingRoot() {
        // When /storage is missing or cannot be listed, both scans are skipped and the method
        // returns the sdcard1 default.
        File storageDir = new File("/storage");
        if (storageDir.exists() && storageDir.isDirectory()) {
            File[] files = storageDir.listFiles();
            if (files != null) {
                // Procura por UUID no formato XXXX-XXXX
                for (File f : files) {
                    String name = f.getName();
                    // Formato UUID curto: 4 hex + "-" + 4 hex
                    if (name.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}") && f.isDirectory() && f.canRead()) {
                        // The first entry, in listFiles order, that matches the pattern and is a
                        // readable directory wins, for example /storage/1A2B-3C4D/SentryEv/rec.
                        return f.getAbsolutePath() + "/SentryEv/rec";
                    }
                }
                // Fallback: pega qualquer pasta que n\u00e3o seja emulated/self/sdcard
                for (File f : files) {
                    String name = f.getName();
                    // The second scan runs only if no card-like name matched, and it takes the
                    // first readable directory other than emulated, self and sdcard.
                    if (!name.equals("emulated") && !name.equals("self") && !name.equals("sdcard")
                            && f.isDirectory() && f.canRead()) {
                        return f.getAbsolutePath() + "/SentryEv/rec";
                    }
                }
            }
        }
        // Fallback padr\u00e3o
        return "/storage/sdcard1/SentryEv/rec";
    }

    // --- Constructor ---
    
    public RecordingPrefs(Context context) {
        // The application context is used, so the preferences do not hold on to an Activity or
        // Service passed in.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- Core Getters ---

    public boolean isSentryEnabled() {
        return prefs.getBoolean(KEY_SENTRY_ENABLED, false);
    }

    public HashSet<Integer> getStartGears() {
        // With no stored set, the start gears default to {2, 4}; a stored set, even an empty one,
        // is parsed instead.
        Set<String> set = prefs.getStringSet(KEY_START_GEARS, null);
        if (set == null) {
            HashSet<Integer> d = new HashSet<>();
            d.add(4);
            d.add(2);
            return d;
        }
        return parseGears(set);
    }

    public HashSet<Integer> getStopGears() {
        // With no stored set, the stop gears default to {1}.
        Set<String> set = prefs.getStringSet(KEY_STOP_GEARS, null);
        if (set == null) {
            HashSet<Integer> d = new HashSet<>();
            d.add(1);
            return d;
        }
        return parseGears(set);
    }

    public boolean isUseExternal() {
        return prefs.getBoolean(KEY_USE_EXTERNAL, false);
    }

    public String getStoragePath() {
        if (isUseExternal()) {
            // Tenta detectar o UUID do cart\u00e3o SD dinamicamente
            String detected = findRecordingRoot();
            // The /storage scan runs on every call, even when an external path is stored and the
            // scanned result is not used.
            return prefs.getString(KEY_STORAGE_PATH_EXT, detected);
        } else {
            // Migra\u00e7\u00e3o one-shot para usu\u00e1rios com o caminho antigo /storage/emulated/0/rec salvo.
            String cur = prefs.getString(KEY_STORAGE_PATH_INT, PATH_INT_DEFAULT);
            // Only the exact old string is rewritten. After that write, later calls read the new
            // default and skip this branch.
            if ("/storage/emulated/0/rec".equals(cur)) {
                prefs.edit().putString(KEY_STORAGE_PATH_INT, PATH_INT_DEFAULT).apply();
                return PATH_INT_DEFAULT;
            }
            return cur;
        }
    }

    // --- Proximity Settings ---

    public boolean isProxZoneEnabled(int zone) {
        if (zone < 0 || zone >= PROX_ZONES)
            return false;
        // Zones with no stored value count as enabled.
        return prefs.getBoolean(KEY_PROX_ZONE_PREFIX + zone, true);
    }

    // --- Sentry Settings ---

    public int getSegmentMinutes() {
        return prefs.getInt(KEY_SEGMENT_MIN, 3);
    }

    public int getCameraRecordMode() {
        return prefs.getInt(KEY_CAMERA_RECORD, 0);
    }

    public float getSentryFbBias(String label) {
        // The key is the prefix followed by the label; the bias defaults to 1.0 when unset.
        return prefs.getFloat(KEY_SENTRY_FB_BIAS_PREFIX.concat(label), 1.0f);
    }

    // --- Recording Directory ---

    public File getRecordingDir(Context context) {
        String path = getStoragePath();
        File dir = new File(path);
        // The result of mkdirs is not checked; the exists and canWrite test below decides whether
        // the path is used.
        if (!dir.exists())
            dir.mkdirs();
        // Probes writability with a throwaway file. If the file already exists, createNewFile
        // returns false and it is left in place. A probe that throws falls back below.
        if (dir.exists() && dir.canWrite()) {
            try {
                File test = new File(dir, ".write_test");
                // createNewFile returns false when a .write_test file already exists, and that
                // file is then left in place. The directory is still returned, because only a
                // thrown exception falls through to the fallback.
                if (test.createNewFile())
                    test.delete();
                return dir;
            } catch (Exception ignored) {
            }
        }
        Log.w(TAG, "Path not writable: " + path + ", using fallback");
        File externalDir = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null when shared storage is unavailable, so internal
        // files storage is used instead.
        File fb = externalDir != null ? externalDir : context.getFilesDir();
        File fbDir = new File(fb, "rec");
        if (!fbDir.exists())
            fbDir.mkdirs();
        return fbDir;
    }

    // --- Setters ---

    public void setRecordingEnabled(boolean v) {
        ErrorLogger.putBoolean(prefs, KEY_RECORDING_ENABLED, v);
    }

    public void setSentryBias(String label, float bias) {
        // The bias is clamped to 0.85–1.3, with a floor of 1.0 for the label "pessoa". For
        // example, "pessoa" at 0.9 is stored as 1.0, and any label at 1.5 is stored as 1.3.
        float min = 0.85f;
        float max = 1.3f;
        if ("pessoa".equals(label)) {
            min = 1.0f;
        }
        bias = Math.max(min, Math.min(max, bias));
        prefs.edit().putFloat(KEY_SENTRY_FB_BIAS_PREFIX.concat(label), bias).apply();
    }

    public void setStartGears(java.util.Set<Integer> gears) {
        // Gears are stored as decimal strings, the form parseGears reads back.
        prefs.edit().putStringSet(KEY_START_GEARS, formatGears(gears)).apply();
    }

    public void setStopGears(java.util.Set<Integer> gears) {
        prefs.edit().putStringSet(KEY_STOP_GEARS, formatGears(gears)).apply();
    }

    // --- Helpers ---

    public static HashSet<Integer> parseGears(Set<String> set) {
        HashSet<Integer> r = new HashSet<>();
        for (String s : set) {
            try {
                // Entries that are not integers are skipped without error, so {"2", "x"} parses to
                // {2}.
                r.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }
        return r;
    }

    public static HashSet<String> formatGears(java.util.Set<Integer> gears) {
        HashSet<String> set = new HashSet<>();
        for (int g : gears)
            set.add(String.valueOf(g));
        return set;
    }

}
