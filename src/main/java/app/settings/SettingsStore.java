/*
 * Stores MQTT and ABRP integration settings in the app's "integrations" SharedPreferences. toJson
 * produces a snapshot with secrets reduced to has-flags, and applySettings applies partial JSON
 * updates with validation and clamping. Both are synchronized on the instance, the same monitor
 * MqttPublisher takes while building its connection key. Readers such as MqttPublisher also use
 * prefs directly with matching keys and defaults.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevia.monitor.CloudMonitorService;

import org.json.JSONObject;

/** Configuração persistida das integrações (MQTT e ABRP) no prefs-file "integrations".
 *  Leitura e escrita em bloco são protegidas pelo monitor da instância. */
public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(CloudMonitorService ctx) {
        // Uses the application context, so the preferences are not tied to the service instance's
        // lifetime.
        this.prefs = ctx.getApplicationContext().getSharedPreferences("integrations", Context.MODE_PRIVATE);
    }

    /** Arredonda para o intervalo permitido mais próximo (5, 15, 30 ou 60 s). */
    public static int nearestIntervalSec(int v) {
        int[] allowed = {5, 15, 30, 60};
        int best = 5, diff = Integer.MAX_VALUE;
        // The strict comparison keeps the earlier, smaller value on ties: 10 gives 5, 45 gives 30,
        // and anything at or below 5, including negatives, gives 5.
        for (int a : allowed) if (Math.abs(a - v) < diff) { diff = Math.abs(a - v); best = a; }
        return best;
    }

    public String getAbrpMode() {
        String m = prefs.getString("abrpMode", null);
        if (m != null) return m;
        // When abrpMode was never written, the mode is derived from the abrpEnabled boolean, so
        // the answer is always one of "always" or "off" in that case.
        return prefs.getBoolean("abrpEnabled", false) ? "always" : "off";
    }

    public synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            JSONObject m = new JSONObject();
            m.put("enabled", prefs.getBoolean("mqttEnabled", false));
            m.put("host", prefs.getString("mqttHost", ""));
            m.put("port", prefs.getInt("mqttPort", 1883));
            m.put("tls", prefs.getBoolean("mqttTls", false));
            m.put("user", prefs.getString("mqttUser", ""));
            // Only whether a password exists is exposed, never its value; the token below is
            // handled the same way and the ABRP API key is left out.
            m.put("hasPass", !prefs.getString("mqttPass", "").isEmpty());
            m.put("baseTopic", prefs.getString("mqttBaseTopic", "sentryev/car"));
            m.put("qos", prefs.getInt("mqttQos", 0));
            m.put("retain", prefs.getBoolean("mqttRetain", false));
            m.put("trustAll", prefs.getBoolean("mqttTrustAll", false));
            m.put("haDiscovery", prefs.getBoolean("mqttHaDiscovery", true));
            m.put("intervalSec", prefs.getInt("mqttIntervalSec", 10));
            o.put("mqtt", m);

            // Expõe o modo (off/once/always) e o enabled derivado dele.
            JSONObject a = new JSONObject();
            a.put("enabled", !"off".equals(getAbrpMode()));
            a.put("mode", getAbrpMode());
            a.put("hasToken", !prefs.getString("abrpToken", "").isEmpty());
            // Stored ABRP intervals are snapped again on read, so a value outside the allowed set
            // is still reported as 5, 15, 30 or 60.
            a.put("intervalSec", nearestIntervalSec(prefs.getInt("abrpIntervalSec", 5)));
            a.put("socSource", prefs.getString("abrpSocSource", "panel"));
            o.put("abrp", a);
        } catch (Exception ignore) {}
        return o;
    }

    public synchronized void applySettings(JSONObject o) {
        if (o == null) return;
        // When sync is true, a requested "once" mode is not stored, while "off" and "always" still
        // are.
        boolean sync = o.optBoolean("sync", false);
        SharedPreferences.Editor e = prefs.edit();
        JSONObject m = o.optJSONObject("mqtt");
        if (m != null) {
            // Only keys present in the input are written, so a partial object leaves every other
            // setting unchanged.
            if (m.has("enabled")) e.putBoolean("mqttEnabled", m.optBoolean("enabled"));
            if (m.has("host")) e.putString("mqttHost", m.optString("host"));
            if (m.has("port")) e.putInt("mqttPort", m.optInt("port", 1883));
            if (m.has("tls")) e.putBoolean("mqttTls", m.optBoolean("tls"));
            if (m.has("user")) e.putString("mqttUser", m.optString("user"));
            if (m.has("pass")) e.putString("mqttPass", m.optString("pass"));
            if (m.has("baseTopic")) e.putString("mqttBaseTopic", m.optString("baseTopic", "sentryev/car"));
            // QoS is clamped into 0..1: 2 becomes 1 and -1 becomes 0.
            if (m.has("qos")) { int q = m.optInt("qos", 0); e.putInt("mqttQos", q < 0 ? 0 : (q > 1 ? 1 : q)); }
            if (m.has("retain")) e.putBoolean("mqttRetain", m.optBoolean("retain"));
            if (m.has("trustAll")) e.putBoolean("mqttTrustAll", m.optBoolean("trustAll", false));
            if (m.has("haDiscovery")) e.putBoolean("mqttHaDiscovery", m.optBoolean("haDiscovery", true));
            if (m.has("intervalSec")) {
                int v = m.optInt("intervalSec", 10);
                // Clamped to 2..600 s, e.g. 1 becomes 2 and 900 becomes 600.
                if (v < 2) v = 2; else if (v > 600) v = 600;
                e.putInt("mqttIntervalSec", v);
            }
        }
        JSONObject a = o.optJSONObject("abrp");
        if (a != null) {
            // Modo explícito; sem ele, usa o campo boolean enabled.
            if (a.has("mode")) {
                String mode = a.optString("mode", "off");
                // Any unknown mode string falls back to "off".
                if (!"off".equals(mode) && !"once".equals(mode) && !"always".equals(mode)) mode = "off";
                if (!sync || !"once".equals(mode)) {
                    e.putString("abrpMode", mode);
                    // abrpEnabled is written alongside the mode so both keys always agree after an
                    // update.
                    e.putBoolean("abrpEnabled", !"off".equals(mode));
                }
            } else if (a.has("enabled")) {
                boolean en = a.optBoolean("enabled");
                e.putString("abrpMode", en ? "always" : "off");
                e.putBoolean("abrpEnabled", en);
            }
            if (a.has("token")) e.putString("abrpToken", a.optString("token").trim());
            if (a.has("apiKey")) e.putString("abrpApiKey", a.optString("apiKey").trim());
            // Rounded to the allowed set before storing, e.g. 20 is stored as 15.
            if (a.has("intervalSec")) e.putInt("abrpIntervalSec", nearestIntervalSec(a.optInt("intervalSec", 5)));
            // Every value other than "bms" is stored as "panel".
            if (a.has("socSource")) e.putString("abrpSocSource", "bms".equals(a.optString("socSource", "panel")) ? "bms" : "panel");
        }
        // apply commits all edits from this call as one batch, written to disk asynchronously.
        e.apply();
    }
}
