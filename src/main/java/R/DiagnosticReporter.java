/*
 * Gathers remote diagnostic snapshots as JSON: collectLogs returns a JSONArray of text lines and
 * collectStatus returns a JSONObject. The kind fixed at construction picks the source for both
 * methods. For logs, 0 is a logcat dump, 6 the monitor log in Downloads, 7 the survival daemon
 * log, and any other value the ACC_GAP_PROBE lines. For status, 1 is build data, 2 package data, 3
 * network, 4 storage, 5 preference flags, and any other value the survival state. Most read
 * failures become placeholder lines or an error field instead of exceptions. The Context used
 * throughout is logFiles.service cast to CloudMonitorService.
 */
package R;

import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import com.fenvevia.monitor.CloudMonitorService;
import com.fenvevia.monitor.LogFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coletas de diagn\u00f3stico remoto; {@code kind} escolhe qual coleta
 * {@link #collectLogs()} ou {@link #collectStatus()} faz.
 */
public final class DiagnosticReporter {
    /**
     * Both methods switch on this value, and each has its own default branch, so a kind meant for
     * one method lands in the other's default. For example, kind 1 passed to collectLogs returns
     * the ACC_GAP_PROBE lines.
     */
    public final int kind;
    /**
     * Supplies the static file helpers and, through its service field, the Context for every
     * status branch except 1.
     */
    public final LogFiles logFiles;

    public DiagnosticReporter(LogFiles logFiles, int kind) {
        this.kind = kind;
        this.logFiles = logFiles;
    }

    /** Linhas de log (rcc-array-item) */
    public JSONArray collectLogs() {
        switch (kind) {
            case 0: {
                // Ultimas linhas do logcat dos componentes do monitor.
                JSONArray array = new JSONArray();
                try {
                    // With -d logcat dumps the buffer and exits instead of streaming. -t 300 keeps
                    // the newest 300 lines in threadtime format. The filter specs make the listed
                    // tags verbose, keep only errors from AndroidRuntime, and silence every other
                    // tag with *:S.
                    Process process = Runtime.getRuntime()
                            .exec(new String[]{"logcat", "-d", "-t", "300", "-v", "threadtime",
                                    "CloudMonitorService:V", "TelemetryRelayClient:V", "SentryRecorder:V",
                                    "BydDataReader:V", "OtaUpdater:V", "AndroidRuntime:E", "*:S"});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    int count = 0;
                    while (true) {
                        String line = reader.readLine();
                        // The counter caps the array at 300 lines even if logcat prints more than
                        // -t asked for; a null line means the dump ended.
                        if (line == null || count >= 300) {
                            break;
                        }
                        array.put(line);
                        count++;
                    }
                    reader.close();
                    // The process is destroyed only after its output has been read to the end or
                    // to the cap.
                    process.destroy();
                    return array;
                } catch (Throwable e) {
                    // Any failure, such as exec being refused, adds one placeholder line with the
                    // exception message; lines read before the failure stay in the array.
                    array.put("(logcat unavailable: " + e.getMessage() + ")");
                }
                return array;
            }
            case 6: {
                JSONArray array = new JSONArray();
                try {
                    // The file is resolved in the public Downloads directory through Environment
                    // rather than a fixed path.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "byd_monitor.log");
                    if (!file.exists()) {
                        array.put("(byd_monitor.log not found)");
                    } else {
                        // Only the tail requested from LogFiles.tailLines, 1500 lines, is copied,
                        // in the order that helper returns them.
                        for (String line : LogFiles.tailLines(file, 1500)) {
                            array.put(line);
                        }
                    }
                } catch (Throwable e) {
                    array.put("(error reading log: " + e.getMessage() + ")");
                }
                return array;
            }
            case 7: {
                JSONArray array = new JSONArray();
                try {
                    // Unlike case 6, this path is hard-coded to the primary emulated storage root.
                    File file = new File("/storage/emulated/0/byd_acc_survival.log");
                    if (!file.exists()) {
                        array.put("(byd_acc_survival.log not found \u2014 daemon n\u00e3o rodou ou vers\u00e3o antiga)");
                    } else {
                        for (String line : LogFiles.tailLines(file, 1200)) {
                            array.put(line);
                        }
                    }
                } catch (Throwable e) {
                    array.put("(error reading daemon log: " + e.getMessage() + ")");
                }
                return array;
            }
            default: {
                // Linhas ACC_GAP_PROBE de todos os logs conhecidos.
                JSONArray array = new JSONArray();
                // The four files are scanned in this fixed order, so their matching lines appear
                // grouped by file. Each call passes its own limit: 30, 30, 10 and 10.
                LogFiles.appendTaggedLines(array, new File("/storage/emulated/0/SentryEv/acc_gap_probes.log"),
                        "ACC_GAP_PROBE", 30);
                LogFiles.appendTaggedLines(array, new File("/storage/emulated/0/byd_acc_gap_probes.log"),
                        "ACC_GAP_PROBE", 30);
                LogFiles.appendTaggedLines(array,
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                "byd_monitor.log"), "ACC_GAP_PROBE", 10);
                LogFiles.appendTaggedLines(array, new File("/storage/emulated/0/byd_acc_survival.log"),
                        "ACC_GAP_PROBE", 10);
                // When no file yields a match, a single placeholder line is added, so the caller
                // never gets an empty array from this branch.
                if (array.length() == 0) {
                    array.put("(nenhuma linha ACC_GAP_PROBE encontrada)");
                }
                return array;
            }
        }
    }

    /** Status aninhado \u2014 reusa rcc-* direto */
    public JSONObject collectStatus() throws JSONException {
        switch (kind) {
            case 1: {
                // Only Build constants are read here, so this branch has no try block and no error
                // field.
                return new JSONObject().put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
                        .put("brand", Build.BRAND).put("product", Build.PRODUCT).put("device", Build.DEVICE)
                        .put("hardware", Build.HARDWARE).put("androidVersion", Build.VERSION.RELEASE)
                        .put("sdkInt", Build.VERSION.SDK_INT).put("fingerprint", Build.FINGERPRINT);
            }
            case 2: {
                // Version name and code are fixed literals in the JSON, not values read from the
                // installed package.
                JSONObject object = new JSONObject().put("version", "1.0.342").put("versionCode", 342);
                Context context = (CloudMonitorService) logFiles.service;
                JSONObject info = object.put("packageName", context.getPackageName()).put("debug", false);
                try {
                    // Install and update times are epoch milliseconds from PackageInfo; if the
                    // package lookup throws NameNotFoundException, both fields are simply left
                    // out.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    info.put("firstInstallTime", packageInfo.firstInstallTime);
                    info.put("lastUpdateTime", packageInfo.lastUpdateTime);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                return info;
            }
            case 3: {
                JSONObject object = new JSONObject();
                try {
                    // A null manager adds nothing, so the object can come back empty; any
                    // exception is turned into the error field.
                    ConnectivityManager connectivity = (ConnectivityManager) ((CloudMonitorService) logFiles.service)
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivity != null) {
                        Network activeNetwork = connectivity.getActiveNetwork();
                        // Capability fields are written only when there is an active network with
                        // capabilities; with no active network, only hasActive=false is written.
                        if (activeNetwork != null) {
                            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(activeNetwork);
                            if (capabilities != null) {
                                object.put("hasInternet",
                                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                                object.put("validated",
                                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                                object.put("notMetered",
                                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                                object.put("wifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                                object.put("cellular",
                                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                                object.put("ethernet",
                                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                                // The two bandwidth fields are added only on Android 10 (Q) and
                                // later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    object.put("linkDownKbps", capabilities.getLinkDownstreamBandwidthKbps());
                                    object.put("linkUpKbps", capabilities.getLinkUpstreamBandwidthKbps());
                                }
                            }
                        } else {
                            object.put("hasActive", false);
                        }
                        // The legacy NetworkInfo type and subtype names are read regardless of
                        // which capability branch ran.
                        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
                        if (activeNetworkInfo != null) {
                            object.put("typeName", activeNetworkInfo.getTypeName());
                            object.put("subtypeName", activeNetworkInfo.getSubtypeName());
                        }
                    }
                } catch (Throwable e) {
                    object.put("error", e.getMessage());
                }
                return object;
            }
            case 4: {
                JSONObject object = new JSONObject();
                try {
                    // StatFs is taken on the data partition. Dividing by 1048576 gives whole MiB,
                    // truncated: 1,610,612,736 available bytes become 1536.
                    StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
                    object.put("internalFreeMB", fs.getAvailableBytes() / 1048576L);
                    object.put("internalTotalMB", fs.getTotalBytes() / 1048576L);
                    // The offline buffer size is reported only when the file exists, so a missing
                    // field means there is no buffer file.
                    File offlineBuffer = new File("/storage/emulated/0/SentryEv/telemetry_offline.jsonl");
                    if (offlineBuffer.exists()) {
                        object.put("offlineBufferBytes", offlineBuffer.length());
                    }
                    File sentryDir = new File("/storage/emulated/0/SentryEv");
                    if (sentryDir.exists()) {
                        // The directory size comes from LogFiles.directorySize, called with a
                        // starting value of 0.
                        object.put("sentryEvDirBytes", LogFiles.directorySize(sentryDir, 0));
                    }
                } catch (Throwable e) {
                    object.put("error", e.getMessage());
                }
                return object;
            }
            case 5: {
                // So informa se as credenciais existem, nunca os valores.
                Context context = (CloudMonitorService) logFiles.service;
                JSONObject object = new JSONObject();
                try {
                    SharedPreferences monitorPrefs = context.getSharedPreferences("BydMonitorPrefs", Context.MODE_PRIVATE);
                    // getString with a null default is compared with null, so the field is true
                    // exactly when the key is stored, even as an empty string.
                    object.put("vehicleIdSet", monitorPrefs.getString("VehicleID", null) != null);
                    object.put("vehicleSecretSet", monitorPrefs.getString("VehicleSecret", null) != null);
                    // These flags come from recording_prefs, the same file RecordingPrefs opens
                    // through the application context.
                    SharedPreferences recordingPrefs = context.getApplicationContext()
                            .getSharedPreferences("recording_prefs", Context.MODE_PRIVATE);
                    object.put("recordingEnabled", recordingPrefs.getBoolean("recording_enabled", false));
                    object.put("sentryModeEnabled", recordingPrefs.getBoolean("sentry_enabled", false));
                    // When a key is missing, the default passed here is what gets reported: true
                    // for file log, cleanup and timestamp overlay, and false for the others.
                    object.put("fileLogEnabled", recordingPrefs.getBoolean("file_log_enabled", true));
                    object.put("cleanupEnabled", recordingPrefs.getBoolean("cleanup_enabled", true));
                    object.put("proximityEnabled", recordingPrefs.getBoolean("prox_enabled", false));
                    object.put("timestampOverlay", recordingPrefs.getBoolean("timestamp_overlay", true));
                    object.put("externalStorage", recordingPrefs.getBoolean("use_external", false));
                } catch (Throwable e) {
                    object.put("error", e.getMessage());
                }
                return object;
            }
            default: {
                // Estado de sobrevivencia do app: job de reinicio, bucket de standby, doze e probes.
                Context context = (CloudMonitorService) logFiles.service;
                JSONObject object = new JSONObject();
                // Each probe has its own try block, so one failure does not stop the rest. A
                // failed probe stores an "erro: ..." string in place of a boolean or number, so
                // readers must accept either type for these fields.
                try {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // The field is true only when a JobScheduler exists and it reports a pending
                    // job with id 20001.
                    object.put("restartJobPending",
                            jobScheduler != null && jobScheduler.getPendingJob(20001) != null);
                } catch (Throwable e) {
                    object.put("restartJobPending", "erro: " + e.getMessage());
                }
                try {
                    // The standby bucket is read only on Android 9 (P) and later; on older
                    // releases the field is left out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        UsageStatsManager usageStats =
                                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                        if (usageStats != null) {
                            object.put("standbyBucket", usageStats.getAppStandbyBucket());
                        }
                    }
                } catch (Throwable e) {
                    object.put("standbyBucket", "erro: " + e.getMessage());
                }
                try {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        object.put("dozeWhitelisted",
                                powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
                    }
                } catch (Throwable e) {
                    object.put("dozeWhitelisted", "erro: " + e.getMessage());
                }
                JSONArray array = new JSONArray();
                LogFiles.appendTaggedLines(array, new File("/storage/emulated/0/SentryEv/revival_probes.log"),
                        "REVIVAL", 40);
                // An empty result becomes a single placeholder line, so the probes array is never
                // empty.
                if (array.length() == 0) {
                    array.put("(sem probes de revival)");
                }
                // The probe lines are nested as a JSONArray inside the status object under the key
                // probes.
                object.put("probes", array);
                return object;
            }
        }
    }
}
