/*
 * Pushes the car's JSON snapshot to an MQTT broker and announces its sensors to Home Assistant.
 * onFrame runs on the caller's thread and only decides whether a publish is due, using the
 * settings, the driving state, the configured interval and a failure backoff. Due snapshots are
 * turned into a string and queued on one daemon thread. On that thread, connect reuses the client
 * while the settings key is unchanged and otherwise rebuilds it, publishing retained availability
 * and discovery messages before publishState sends the state. The volatile fields carry client and
 * timing state between the two threads, and any publish failure drops the connection and raises
 * the backoff.
 */
package app.mqtt;

import R.AppLog;
import R.MqttDisconnectTask;
import R.ErrorLogger;
import R.BackgroundTask;
import R.TrustAllManager;

import app.settings.SettingsStore;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Publica o snapshot (JSON) no broker MQTT + descoberta do Home Assistant.
 *  Publicação assíncrona numa thread dedicada. */
public final class MqttPublisher {
    /** Catálogo de sensores HA: id, nome, unidade, device_class, state_class, limiar "escondido". */
    public static final String[][] SENSORS = {
            {"soc", "SOC", "%", "battery", "measurement", "0"},
            {"socBms", "SOC (BMS)", "%", "battery", "measurement", "0"},
            {"range", "Autonomia", "km", "distance", "measurement", "0"},
            {"powerKw", "Potência", "kW", "power", "measurement", null},
            {"speed", "Velocidade", "km/h", "speed", "measurement", null},
            {"battTemp", "Temp. bateria", "°C", "temperature", "measurement", "-100"},
            {"odo", "Odômetro", "km", "distance", "total_increasing", "0"},
            {"chargePowerKw", "Potência de carga", "kW", "power", "measurement", null},
            {"soh", "Saúde da bateria", "%", null, "measurement", "0"},
            {"evVolt", "Tensão do pack", "V", "voltage", "measurement", "0"},
            {"batt12v", "Bateria 12V", "V", "voltage", "measurement", "0"},
    };

    public final SettingsStore settings;
    public final String carName;
    /**
     * Derived once from carName and reused as the discovery device identifier, the prefix of every
     * uniq_id, the discovery topic segment and the client id prefix.
     */
    public final String deviceId;
    /**
     * Tasks submitted here run one at a time in submission order, on the daemon "mqtt-pub" thread
     * made by PublisherThreadFactory kind 0.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new PublisherThreadFactory(0));
    /**
     * onFrame queues a new publish only when it can switch this from false to true, so while it
     * stays true later due frames are dropped, not queued.
     */
    public final AtomicBoolean publishing = new AtomicBoolean(false);

    public volatile MqttClient client;
    /**
     * An empty key means there is no usable connection, so the next connect always rebuilds the
     * client.
     */
    public volatile String lastConnKey = "";
    /**
     * Base topic of the live connection, kept so the "offline" message goes to the topic that
     * received "online" even if the setting has changed since.
     */
    public volatile String lastBaseTopic = "";
    /**
     * Starts at 0, so the first frame always passes the interval check.
     */
    public volatile long lastPublishMs = 0;
    /**
     * Consecutive failed publishes; publishState resets it to 0 on success, and onFrame turns it
     * into a backoff.
     */
    public volatile int failures = 0;

    public MqttPublisher(SettingsStore settings, String carName) {
        this.settings = settings;
        this.carName = (carName == null || carName.isEmpty()) ? "car" : carName;
        // Every character outside letters, digits and underscore becomes "_", e.g. "My Car-1"
        // gives "sentryev_My_Car_1".
        this.deviceId = ("sentryev_" + this.carName).replaceAll("[^a-zA-Z0-9_]", "_");
    }

    /** Chamado a cada frame; filtra por configuração, intervalo e backoff e despacha para a thread. */
    public void onFrame(final JSONObject s) {
        if (s == null) return;
        try {
            if (!settings.prefs.getBoolean("mqttEnabled", false) || settings.prefs.getString("mqttHost", "").isEmpty()) {
                // When MQTT is off or has no host, an existing client is torn down through the
                // same single-thread executor, so this is ordered after any publish already
                // queued.
                if (client != null) executor.submit(new MqttDisconnectTask(13, this));
                return;
            }
            String gear = s.optString("gear");
            // Counts as moving when in gear D or above 3 km/h, even if the gear field is missing.
            boolean drive = "D".equals(gear) || s.optDouble("speed", 0.0) > 3.0;
            // Floors the stored interval at 2 s, matching the lower bound applySettings enforces.
            long interval = Math.max(2, settings.prefs.getInt("mqttIntervalSec", 10));
            // parado: intervalo configurado x6; em movimento: intervalo configurado
            long step = drive ? 1000L * interval : 6000L * interval;
            // Doubles from 5 s per extra failure and caps at 300 s: 1 failure gives 5000 ms, 3
            // give 20000 ms, 7 or more give 5000<<6 = 320000 ms, capped to 300000.
            long backoff = failures > 0 ? Math.min(300000L, 5000L << Math.min(failures - 1, 6)) : 0;
            // Example: 10 s interval while parked gives a 60000 ms step, and with 3 failures the
            // wait is max(60000, 20000) = 60000 ms.
            long wait = Math.max(step, backoff);
            long now = System.currentTimeMillis();
            if (now - lastPublishMs < wait) return;
            // The slot is claimed before the busy check, so a frame dropped because a publish is
            // still in flight still pushes the next attempt a full wait away.
            lastPublishMs = now;
            if (!publishing.compareAndSet(false, true)) return;
            // The snapshot is serialized here, on the caller's thread, so the queued task carries
            // a fixed string rather than the live JSONObject.
            executor.submit(new BackgroundTask(this, s.toString(), 8));
        } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("MQTT onFrame erro: ")); }
    }

    // --- thread dedicada ---

    public void publishState(String payload) {
        try {
            // Called before every publish; it returns at once when the existing connection still
            // matches the current settings.
            connect();
            MqttMessage m = new MqttMessage(payload.getBytes());
            // applySettings clamps stored QoS to 0 or 1.
            m.setQos(settings.prefs.getInt("mqttQos", 0));
            m.setRetained(settings.prefs.getBoolean("mqttRetain", false));
            client.publish(settings.prefs.getString("mqttBaseTopic", "sentryev/car") + "/state", m);
            failures = 0;
        } catch (Throwable t) {
            // Dropping the connection after counting the failure makes the next attempt reconnect
            // from scratch, after the longer backoff computed in onFrame.
            failures++;
            AppLog.log("MQTT publish falhou: " + t.getMessage());
            disconnect();
        }
    }

    public void disconnect() {
        // Works on a local copy so the null check, disconnect and close all act on the same client
        // even if the field is replaced meanwhile.
        MqttClient c = client;
        String base = lastBaseTopic.isEmpty() ? settings.prefs.getString("mqttBaseTopic", "sentryev/car") : lastBaseTopic;
        try {
            if (c != null && c.isConnected()) {
                // A retained "offline" is sent before a clean disconnect; its failure is ignored
                // so disconnect and close still run.
                try { publish(base + "/availability", "offline"); } catch (Throwable ignore) {}
                c.disconnect();
            }
            if (c != null) c.close();
        } catch (Throwable ignore) {}
        // Resetting the field and both keys leaves the object in the no-connection state that
        // connect and onFrame check for.
        client = null;
        lastConnKey = "";
        lastBaseTopic = "";
    }

    public void connect() throws KeyManagementException, NoSuchAlgorithmException, MqttException {
        String connKey;
        synchronized (settings) {
            // The key joins every setting that affects the connection, so changing any of them
            // forces a reconnect; it is built under the SettingsStore monitor, which applySettings
            // also holds while writing.
            connKey = settings.prefs.getBoolean("mqttEnabled", false) + "|" + settings.prefs.getString("mqttHost", "") + ":" + settings.prefs.getInt("mqttPort", 1883)
                    + "|" + settings.prefs.getBoolean("mqttTls", false) + "|" + settings.prefs.getString("mqttUser", "") + ":" + settings.prefs.getString("mqttPass", "")
                    + "|" + settings.prefs.getString("mqttBaseTopic", "sentryev/car") + "|" + settings.prefs.getBoolean("mqttTrustAll", false);
        }
        if (client != null && client.isConnected() && connKey.equals(lastConnKey)) return; // já conectado com a mesma configuração
        // Tears down any stale or mismatched client first and clears lastConnKey, so a failure
        // below leaves no half-valid state.
        disconnect();

        boolean tls = settings.prefs.getBoolean("mqttTls", false);
        String uri = (tls ? "ssl" : "tcp") + "://" + settings.prefs.getString("mqttHost", "") + ":" + settings.prefs.getInt("mqttPort", 1883);
        String base = settings.prefs.getString("mqttBaseTopic", "sentryev/car");

        // sessão limpa, sem persistência local
        MqttClient mc = new MqttClient(uri, deviceId + "_" + (System.currentTimeMillis() % 100000), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setConnectionTimeout(10);
        o.setKeepAliveInterval(30);
        // With automatic reconnect off, reconnecting happens only through the next publishState
        // calling connect.
        o.setAutomaticReconnect(false);
        if (!settings.prefs.getString("mqttUser", "").isEmpty()) o.setUserName(settings.prefs.getString("mqttUser", ""));
        if (!settings.prefs.getString("mqttPass", "").isEmpty()) o.setPassword(settings.prefs.getString("mqttPass", "").toCharArray());
        // The broker publishes this retained "offline" at QoS 1 if the connection is lost without
        // a clean disconnect.
        o.setWill(base + "/availability", "offline".getBytes(), 1, true);

        if (tls && settings.prefs.getBoolean("mqttTrustAll", false)) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new TrustAllManager(1)}, new SecureRandom());
            o.setSocketFactory(ctx.getSocketFactory());
        }

        // A failed connect closes the new client and rethrows; the client field stays null from
        // the earlier disconnect.
        try { mc.connect(o); } catch (MqttException e) { mc.close(); throw e; } // libera o cliente que falhou
        // The fields are set before the publishes below because publish sends through the client
        // field.
        client = mc;
        lastConnKey = connKey;
        lastBaseTopic = base;
        publish(base + "/availability", "online");
        if (settings.prefs.getBoolean("mqttHaDiscovery", true)) {
            // Discovery errors are swallowed, so a failed config publish does not drop a
            // connection that already announced "online".
            try { publishDiscovery(base); } catch (Throwable t) { /* discovery é best-effort */ }
        }
        AppLog.log("MQTT conectado: " + uri);
    }

    /**
     * Availability and discovery messages always go out at QoS 1 and retained, independent of the
     * QoS and retain settings that apply to state messages; a connected client must already be in
     * the field.
     */
    public void publish(String topic, String payload) throws MqttException {
        MqttMessage m = new MqttMessage(payload.getBytes());
        m.setQos(1);
        m.setRetained(true);
        client.publish(topic, m);
    }

    public void publishDiscovery(String base) throws MqttException, JSONException {
        String avail = base + "/availability";
        JSONObject dev = new JSONObject();
        // The same device object is embedded in every config below, which groups all entities
        // under one device.
        dev.put("identifiers", new JSONArray().put(deviceId));
        dev.put("name", "SentryEV " + carName);
        dev.put("manufacturer", "BYD");
        dev.put("model", "SentryEV");

        // Each SENSORS row holds id, display name, unit, device class, state class and a minimum
        // value, with null meaning that attribute is omitted.
        for (String[] s : SENSORS) {
            JSONObject c = new JSONObject();
            c.put("name", s[1]);
            c.put("uniq_id", deviceId + "_" + s[0]);
            c.put("stat_t", base + "/state");
            // escondido quando o campo está ausente ou abaixo do limiar
            String tpl = s[5] == null
                    ? "{{ value_json." + s[0] + " }}"
                    : "{{ value_json." + s[0] + " if value_json." + s[0] + " is defined and (value_json." + s[0] + " | float(-99999)) >= " + s[5] + " else none }}";
            // For "soc" with minimum "0" the template is value_json.soc if defined and
            // (value_json.soc | float(-99999)) >= 0 else none, so a missing or non-numeric field
            // maps to -99999 and shows as none.
            c.put("val_tpl", tpl);
            if (s[2] != null) c.put("unit_of_meas", s[2]);
            if (s[3] != null) c.put("dev_cla", s[3]);
            if (s[4] != null) c.put("stat_cla", s[4]);
            c.put("avty_t", avail);
            c.put("dev", dev);
            // Retained under homeassistant/sensor/<deviceId>/<id>/config, so a subscriber receives
            // it on subscribe without waiting for a reconnect.
            publish("homeassistant/sensor/" + deviceId + "/" + s[0] + "/config", c.toString());
        }
        // sensor binário "Carregando"
        JSONObject bs = new JSONObject();
        bs.put("name", "Carregando");
        bs.put("uniq_id", deviceId + "_charging");
        bs.put("stat_t", base + "/state");
        // Charging is ON only when chargeState equals 1; any other value or a missing field gives
        // OFF.
        bs.put("val_tpl", "{{ 'ON' if value_json.chargeState == 1 else 'OFF' }}");
        bs.put("pl_on", "ON");
        bs.put("pl_off", "OFF");
        bs.put("dev_cla", "battery_charging");
        bs.put("avty_t", avail);
        bs.put("dev", dev);
        publish("homeassistant/binary_sensor/" + deviceId + "/charging/config", bs.toString());
    }
}
