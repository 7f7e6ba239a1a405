/*
 * Writes every message to logcat under a fixed tag. While the file-log preference allows it, the
 * same message is also appended with a timestamp to a text file in public Downloads. Any failure
 * on the file path is swallowed, so callers never see an exception from logging.
 */
package R;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: logcat, plus a line in public Downloads/byd_monitor.log while recording_prefs
 * file_log_enabled holds (DiagnosticReporter kind 6 reads that file back).
 */
public final class AppLog {
    /**
     * Logcat tag used for every line written by log.
     */
    static final String TAG = "BydMonitor";

    public static void log(String message) {
        Log.i(TAG, message);
        try {
            // Callers hold no Context, so the app's own is taken from the running process.
            Context ctx = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // The preference defaults to true, so file logging stays on until something writes
            // false; a null application context also skips the file.
            if (ctx == null || !ctx.getSharedPreferences(RecordingPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean("file_log_enabled", true)) return;
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdirs' result is ignored; if the folder cannot exist, the FileWriter below throws
            // and the outer catch drops the line.
            dir.mkdirs();
            // Holds one lock per process so concurrent callers append whole lines and never
            // interleave text within the file.
            synchronized (AppLog.class) {
                try (FileWriter w = new FileWriter(new File(dir, "byd_monitor.log"), true)) {
                    // Opening in append mode keeps earlier lines, so the file grows without bound
                    // across runs.
                    w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                            + " " + message + "\n");
                }
            }
        } catch (Throwable ignored) {}
    }
}
