/*
 * Checks the server for a newer app build and installs it. A click starts a worker thread that
 * posts the current version to /api/update and compares versionCode. When the server's build is
 * newer, the worker streams the APK into a PackageInstaller session and commits it. The install
 * result arrives later in InstallStatusReceiver. Every step reports back through postStatusUpdate,
 * and any exception ends in a single failed status.
 */
package R;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import com.fenvevia.monitor.CloudMonitorService;
import com.fenvevia.monitor.ControlsActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Serves as both click listener and thread body, so each click runs run on a fresh thread and
 * repeated clicks can overlap.
 */
public final class CheckUpdateListener implements View.OnClickListener, Runnable {
    public final ControlsActivity activity;

    public CheckUpdateListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Network off the main thread; postStatusUpdate hands each answer back to it.
        new Thread(this, "CheckUpdate").start();
    }

    @Override
    public void run() {
        try {
            // The app's own version, the same literals DiagnosticReporter reports.
            JSONObject latest = CloudMonitorService.request(activity, "POST", "/api/update",
                    new JSONObject().put("version", "1.0.342").put("versionCode", 342), null);
            // Only used for the messages; "?" is shown when the answer has no versionName.
            String name = latest.optString("versionName", "?");
            // A missing versionCode reads as 0 and counts as no update; only a code above 342
            // proceeds, e.g. 343 downloads and 342 stops.
            if (latest.optInt("versionCode", 0) <= 342) {
                ControlsActivity.postStatusUpdate(activity, "Sem atualização: 1.0.342 é a mais nova", true);
                return;
            }
            ControlsActivity.postStatusUpdate(activity, "Nova versão " + name + ", baixando", true);
            // Resolves the url field against the server base: a relative path like
            // "/files/app.apk" joins the server host, while an absolute URL replaces it; a missing
            // url throws JSONException into the catch.
            URL apk = new URL(new URL(CloudMonitorService.serverUrl(activity)), latest.getString("url"));
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // The session id is reused below as the PendingIntent request code, so each session
            // gets its own broadcast.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = apk.openStream(); OutputStream out = session.openWrite("update.apk", 0, -1)) {
                    // transferTo copies the whole stream and returns the byte count, which is
                    // recorded as traffic for the APK download.
                    TrafficLogger.addTraffic("/api/update/apk", (int) in.transferTo(out));
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out);
                }
                // Mutable: the installer fills in the status InstallStatusReceiver reads.
                Intent status = new Intent(activity, InstallStatusReceiver.class);
                session.commit(PendingIntent.getBroadcast(activity, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            // Means the installer has the package, not that it is installed; the outcome comes
            // later in InstallStatusReceiver.
            ControlsActivity.postStatusUpdate(activity, "Versão " + name + " entregue ao instalador", true);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Atualização: "));
            ControlsActivity.postStatusUpdate(activity, "Busca de atualização", false);
        }
    }
}
