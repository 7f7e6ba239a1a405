package com.fenvevia.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import R.AppLog;
import R.DataUsageTracker;
import R.DiagnosticReporter;
import R.ErrorLogger;
import R.RecordingPrefs;
import R.SessionListener;
import R.TrafficLogger;

import app.mqtt.MqttPublisher;
import app.settings.SettingsStore;
import app.trip.RecordDatabase;
import app.trip.TripTracker;

import com.fenvevia.monitor.vehicle.BatteryCapacityResolver;
import com.fenvevia.monitor.vehicle.BydDataReader;
import com.fenvevia.monitor.vehicle.SocSampler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serviço em primeiro plano que liga o carro à nuvem: envia um frame de telemetria a cada
 * FRAME_INTERVAL_MS e responde aos pedidos que o servidor enfileira (diagnóstico, configurações
 * das integrações, consumo de dados).
 */
public class CloudMonitorService extends Service implements SessionListener {
    static final String TAG = "CloudMonitorService";
    /** Prefs do pareamento: VehicleID, VehicleSecret e o endereço do servidor. */
    public static final String PREFS = "BydMonitorPrefs";
    public static final String KEY_SERVER_URL = "ServerUrl";
    /** Controle de dados (medição do consumo), ligado e desligado pelos botões da tela de controles. */
    public static final String KEY_DATA_CONTROL = "DataControl";
    public static final String DEFAULT_SERVER_URL = "https://api.example";
    public static final long FRAME_INTERVAL_MS = 5000;
    static final String[] GEARS = {"-", "P", "R", "N", "D"};

    /** O serviço em execução, ou null; os avisos estáticos chegam ao contador de dados por ele. */
    public static volatile CloudMonitorService instance;

    public SettingsStore settings;
    public MqttPublisher mqtt;
    public DataUsageTracker dataUsage;
    public BydDataReader reader;
    public LogFiles logFiles;
    public RecordDatabase records;
    public TripTracker trips;
    public final SocSampler socSampler = new SocSampler();
    /** The open charge got chargePowerKw from the SoC estimate: its energy can't calibrate the capacity. */
    public volatile boolean chargeEstimated;
    public volatile boolean running;
    public Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        settings = new SettingsStore(this);
        dataUsage = new DataUsageTracker(this);
        if (getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DATA_CONTROL, true)) dataUsage.startSampler();
        TrafficLogger.init(this);
        reader = new BydDataReader(this);
        logFiles = new LogFiles(this);
        records = new RecordDatabase(this);
        BatteryCapacityResolver.fetchServerLookupAsync(this, reader);
        instance = this;
        running = true;
        worker = new Thread(() -> {
            while (running) {
                try { tick(); } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("nuvem: ")); }
                try { Thread.sleep(FRAME_INTERVAL_MS); } catch (InterruptedException e) { break; }
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
        AppLog.log("Monitor na nuvem iniciado: " + serverUrl(this));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(TAG, "Monitor na nuvem", NotificationManager.IMPORTANCE_LOW));
        startForeground(1004, new Notification.Builder(this, TAG).setContentTitle("Monitor na nuvem ativo")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        if (worker != null) worker.interrupt();
        dataUsage.sampling = false;
        if (dataUsage.samplerThread != null) dataUsage.samplerThread.interrupt();
        if (instance == this) instance = null;
        records.close();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /** Um passo do timer: frame novo, depois os pedidos pendentes do servidor. */
    public void tick() throws IOException, JSONException {
        BatteryCapacityResolver.tryAutoDetectIfNeeded(this, reader);
        // Nothing reaches the server before pairing stored the vehicle's credentials.
        if (getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("VehicleID", null) == null) return;
        syncSessions();
        handOnFrame(buildFrame());
        JSONArray requests = request(this, "GET", "/api/requests", null, null).optJSONArray("requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject req = requests.getJSONObject(i);
            request(this, "POST", "/api/replies", new JSONObject().put("id", req.optString("id"))
                    .put("type", req.optString("type")).put("result", answer(req)), null);
        }
    }

    /** O frame de telemetria, lido do carro agora. */
    public JSONObject buildFrame() throws JSONException {
        JSONObject f = new JSONObject().put("ts", System.currentTimeMillis());
        int gear = reader.getCurrentGear();
        f.put("gear", gear >= 0 && gear < GEARS.length ? GEARS[gear] : "-");
        f.put("speed", reader.getSpeedKmH());
        f.put("powerLevel", reader.getPowerLevel());
        f.put("soc", reader.getBatterySocPercent());
        f.put("socBms", reader.getBmsSocPercent());
        f.put("range", reader.getRangeKm());
        f.put("battTemp", reader.getBatteryTemp());
        f.put("odo", reader.getOdometerKm());
        f.put("journeyKm", reader.getJourneyKm());
        f.put("soh", reader.getSoh());
        double volt = reader.getHighVoltage(), curr = reader.getHighCurrent();
        f.put("evVolt", volt);
        f.put("evCurr", curr);
        // Pack power from volts and amps: positive while driving, negative on regen or charge.
        // -1 is the reader's "no reading": then the SoC estimate fills powerKw.
        if (volt > 0 && curr != -1) f.put("powerKw", Math.round(volt * curr / 10.0) / 100.0);
        f.put("batt12v", reader.getBattery12vVoltage());
        f.put("rpm", reader.getMotorRpm());
        f.put("chargeState", reader.getChargeState());
        f.put("chargePowerKw", reader.getChargePowerKw());
        f.put("chargeWallKw", reader.getChargeWallKw());
        f.put("chargeBattKw", reader.getChargeBattKw());
        try {
            Location loc = getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) f.put("lat", loc.getLatitude()).put("lng", loc.getLongitude());
        } catch (SecurityException noPermission) {}
        return f;
    }

    /** Cada frame passa por aqui: vai ao servidor; MQTT, viagens e bateria recebem o mesmo frame aqui. */
    public void handOnFrame(JSONObject frame) {
        try { addBattery(frame); } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("bateria: ")); }
        // A failed send (no network) doesn't keep the frame from the other consumers.
        try { request(this, "POST", "/api/telemetry", frame, null); }
        catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("telemetria: ")); }
        // Made with the first frame: frames flow once paired, so VehicleID names the car.
        if (mqtt == null) mqtt = new MqttPublisher(settings, getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("VehicleID", null));
        mqtt.onFrame(frame);
        if (trips == null) trips = new TripTracker(getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("VehicleID", null), records, this);
        trips.onFrame(frame);
    }

    /** Capacidade da bateria no frame; onde o carro não dá potência, a estimada pela variação do SoC. */
    public void addBattery(JSONObject f) throws JSONException {
        double cap = BatteryCapacityResolver.resolve(this, reader);
        f.put("batteryCapacityKwh", cap);
        socSampler.addSample(f.optDouble("soc", -1));
        double kw = socSampler.getEstimatedPowerKw(cap);
        if (Double.isNaN(kw)) return;
        kw = Math.round(kw * 100) / 100.0;
        if (f.optInt("chargeState") == 1) {
            if (!(f.optDouble("chargeWallKw", -1) > 0 || f.optDouble("chargeBattKw", -1) > 0 || f.optDouble("chargePowerKw", -1) > 0)) {
                f.put("chargePowerKw", kw);
                chargeEstimated = true;
            }
        } else if (!f.has("powerKw")) {
            // SoC falling while driving is power drawn: positive powerKw, as the car reports it.
            f.put("powerKw", -kw);
        }
    }

    /** Viagem ou recarga fechada: uma recarga medida calibra a capacidade; depois vai ao servidor. */
    @Override public void onSessionClosed(JSONObject session) {
        if ("charge".equals(session.optString("type"))) {
            int socDelta = session.optInt("socDelta");
            double kwh = session.optDouble("energyKwh", 0);
            // Energy from SoC x capacity says nothing new: only a measured charge calibrates.
            if (socDelta > 0 && kwh > 0 && !session.optBoolean("energyEstimated") && !chargeEstimated) {
                BatteryCapacityResolver.setCalibrated(this, kwh / socDelta * 100);
            }
            chargeEstimated = false;
        }
        syncSessions();
    }

    /** Envia as sessões fechadas que o servidor ainda não tem; a que falhar volta no próximo passo do timer. */
    public void syncSessions() {
        for (JSONObject s : records.loadUnsynced()) {
            try {
                request(this, "POST", "/api/sessions", s, null);
                records.markSynced(s.optString("id"));
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("sessão: "));
                return;
            }
        }
    }

    /** Resposta a um pedido do servidor: diagnostics, settings (com "settings" grava) ou dataUsage (com "reset" zera). */
    public JSONObject answer(JSONObject req) throws JSONException {
        switch (req.optString("type")) {
            case "diagnostics": {
                JSONObject d = new JSONObject();
                String[] names = {"logcat", "device", "app", "network", "storage", "config", "monitorLog", "daemonLog"};
                for (int kind = 0; kind < names.length; kind++) {
                    DiagnosticReporter r = new DiagnosticReporter(logFiles, kind);
                    boolean lines = kind == 0 || kind >= 6;
                    d.put(names[kind], lines ? r.collectLogs() : r.collectStatus());
                }
                // Each method's default branch: probe lines for a status kind, survival state for a log kind.
                d.put("accGapProbes", new DiagnosticReporter(logFiles, 1).collectLogs());
                d.put("survival", new DiagnosticReporter(logFiles, 0).collectStatus());
                return d;
            }
            case "settings":
                settings.applySettings(req.optJSONObject("settings"));
                return settings.toJson();
            case "dataUsage":
                if (req.optBoolean("reset")) {
                    dataUsage.resetCounters();
                    TrafficLogger.clearAll();
                }
                return new JSONObject().put("usage", dataUsage.toJson()).put("routes", TrafficLogger.toJson());
            default:
                return new JSONObject().put("error", "unknown request " + req.optString("type"));
        }
    }

    /** Liga/desliga o sentry e envia a configuração de gravação. */
    public static void notifySentryToggle(Context ctx, boolean enabled) {
        ErrorLogger.putBoolean(new RecordingPrefs(ctx).prefs, "sentry_enabled", enabled);
        notifyDriveConfigChanged(ctx);
    }

    /** One sender for every config notice: they reach the server in the order they were made. */
    static final ExecutorService CONFIG_SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /** Envia a configuração de gravação que a nuvem mostra (fora da thread principal). */
    public static void notifyDriveConfigChanged(Context ctx) {
        Context app = ctx.getApplicationContext();
        CONFIG_SENDER.execute(() -> {
            try {
                RecordingPrefs p = new RecordingPrefs(app);
                JSONObject c = new JSONObject()
                        .put("recordingEnabled", p.prefs.getBoolean("recording_enabled", false))
                        .put("sentryEnabled", p.isSentryEnabled())
                        .put("segmentMin", p.getSegmentMinutes())
                        .put("startGears", new JSONArray(p.getStartGears()))
                        .put("stopGears", new JSONArray(p.getStopGears()))
                        .put("externalStorage", p.isUseExternal())
                        .put("storagePath", p.getStoragePath())
                        .put("resolutionMode", p.prefs.getInt("resolution_mode", 0))
                        .put("driveBitrateMbps", p.prefs.getInt("drive_bitrate_mbps", 8))
                        .put("maxGb", p.prefs.getInt("max_gb", 8))
                        .put("maxDays", p.prefs.getInt("max_days", 7));
                if (app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("VehicleID", null) != null) {
                    request(app, "POST", "/api/recording-config", c, null);
                }
            } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("config de gravação: ")); }
        });
    }

    /** O endereço do servidor: o pref KEY_SERVER_URL, ou o da nuvem. */
    public static String serverUrl(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Uma chamada HTTP+JSON ao servidor com as credenciais do veículo. Os bytes vão ao
     * TrafficLogger sob a rota; category ("camera", "download", ou null = telemetria) é a fatia
     * do DataUsageTracker enquanto a chamada dura.
     */
    public static JSONObject request(Context ctx, String method, String route, JSONObject body, String category)
            throws IOException, JSONException {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        CloudMonitorService svc = instance;
        if (svc != null && category != null) svc.dataUsage.currentCategory = category;
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(ctx) + route).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-Vehicle-Id", p.getString("VehicleID", ""));
            conn.setRequestProperty("X-Vehicle-Secret", p.getString("VehicleSecret", ""));
            int sent = 0;
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) { os.write(out); }
                sent = out.length;
            }
            int code = conn.getResponseCode();
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; is != null && (n = is.read(buf)) > 0; ) in.write(buf, 0, n);
            if (is != null) is.close();
            TrafficLogger.addTraffic(route, sent + in.size());
            if (code >= 300) throw new IOException(route + " HTTP " + code);
            String text = in.toString("UTF-8").trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            conn.disconnect();
            // The bytes so far count for the category closed here; telemetry is the default slice.
            if (svc != null && category != null) svc.dataUsage.endCategory();
        }
    }
}
