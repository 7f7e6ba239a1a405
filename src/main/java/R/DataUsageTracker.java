package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.fenvevia.monitor.CloudMonitorService;

import org.json.JSONObject;

/**
 * Consumo de dados do app, medido pelo TrafficStats do próprio UID e
 * dividido por rede (Wi-Fi / móvel) e por categoria (câmera, download,
 * telemetria). Os contadores são persistidos em SharedPreferences.
 */
public final class DataUsageTracker {
    public final Context context;
    public final SharedPreferences prefs;
    public long wifiBytes, mobileBytes;
    public long cameraBytes, downloadBytes, telemetryBytes;
    public long lastTotalBytes = -1;

    /** Categoria ativa para o TrafficStats: "camera", "download" ou null. */
    public String currentCategory = null;

    // Thread de amostragem do contador em segundo plano.
    public volatile boolean sampling = false;
    public Thread samplerThread;

    public DataUsageTracker(CloudMonitorService ctx) {
        this.context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences("data_usage", Context.MODE_PRIVATE);
        wifiBytes = prefs.getLong("wifi", 0);
        mobileBytes = prefs.getLong("mobile", 0);
        cameraBytes = prefs.getLong("cat_camera", 0);
        downloadBytes = prefs.getLong("cat_download", 0);
        telemetryBytes = prefs.getLong("cat_telemetry", 0);
        // Field initializers run before the constructor body, so this value replaces the 0
        // declared below. On first run, with nothing stored, the reset time is taken as now.
        resetTimestamp = prefs.getLong("reset_ts", System.currentTimeMillis());
    }

    /** Timestamp do último reset. */
    public long resetTimestamp = 0;

    /**
     * Called after every sample and reset. Because apply() is used, the write to disk happens
     * asynchronously.
     */
    public void save() {
        prefs.edit()
            .putLong("wifi", wifiBytes).putLong("mobile", mobileBytes)
            .putLong("cat_camera", cameraBytes).putLong("cat_download", downloadBytes)
            .putLong("cat_telemetry", telemetryBytes).putLong("reset_ts", resetTimestamp)
            .apply();
    }

    /** Zera todos os contadores e grava o timestamp de reset. */
    public synchronized void resetCounters() {
        // Bytes up to the reset are taken first: the counters start again from the reset.
        sample();
        wifiBytes = 0; mobileBytes = 0;
        cameraBytes = 0; downloadBytes = 0; telemetryBytes = 0;
        resetTimestamp = System.currentTimeMillis();
        save();
    }

    /** Snapshot do contador do processo → delta desta amostra p/ as fatias. */
    public synchronized void sample() {
        // Data control off: nothing is metered; startSampler takes a new baseline when it comes back on.
        if (!sampling) return;
        // If either counter is UNSUPPORTED, the total becomes -1. That also invalidates the
        // baseline, so the next valid reading only re-establishes it.
        long rx = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long tx = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid());
        long total = (rx == android.net.TrafficStats.UNSUPPORTED || tx == android.net.TrafficStats.UNSUPPORTED)
            ? -1 : rx + tx;
        // A delta counts only when both the previous and the current snapshot are valid. For
        // example, last 1000 and now 1500 adds 500. Last 1000 and now 800 adds 0, and 800 becomes
        // the new baseline.
        boolean counted = total >= 0 && lastTotalBytes >= 0;
        long delta = counted ? Math.max(0, total - lastTotalBytes) : 0;
        if (total >= 0) lastTotalBytes = total;
        else lastTotalBytes = -1;
        if (!counted) return;

        // If the network lookup throws or finds no active network, the bytes are booked as mobile.
        boolean onWifi = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.Network net = cm.getActiveNetwork();
            if (net != null) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                onWifi = caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            }
        } catch (Throwable ignored) {}

        if (onWifi) wifiBytes += delta; else mobileBytes += delta;
        // Any other category, including null, is counted as telemetry.
        if ("camera".equals(currentCategory)) cameraBytes += delta;
        else if ("download".equals(currentCategory)) downloadBytes += delta;
        else telemetryBytes += delta;
        // Persists on every counted sample, so roughly every 7 s while the sampler runs.
        save();
    }

    /** Inicia a thread de amostragem em segundo plano (uma única vez). */
    public synchronized void startSampler() {
        // Guards against starting a second thread while sampling is on.
        if (sampling) return;
        sampling = true;
        // Descarta o delta "antes da sessão": primeira amostra vira a baseline
        long rx = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long tx = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid());
        lastTotalBytes = (rx == android.net.TrafficStats.UNSUPPORTED || tx == android.net.TrafficStats.UNSUPPORTED)
            ? -1 : rx + tx;
        samplerThread = new Thread(() -> {
            while (sampling) {
                sample();
                // An interrupt ends the loop. Otherwise it runs until sampling is cleared.
                try { Thread.sleep(7000); } catch (InterruptedException e) { break; }
            }
        }, "DataUsageSampler");
        samplerThread.setDaemon(true);
        samplerThread.start();
    }

    public synchronized void endCategory() {
        // Sampling first charges the bytes so far to the category being closed, before it is
        // cleared.
        sample();
        currentCategory = null; // sampler continua
    }

    public synchronized JSONObject toJson() {
        try {
            // Sampling first makes the JSON include traffic up to now. Any failure yields an empty
            // object.
            sample();
            return new JSONObject()
                .put("wifi", wifiBytes).put("mobile", mobileBytes)
                .put("cameraLive", cameraBytes).put("videoDownload", downloadBytes)
                .put("telemetry", telemetryBytes).put("resetTs", resetTimestamp);
        } catch (Throwable e) { return new JSONObject(); }
    }
}
