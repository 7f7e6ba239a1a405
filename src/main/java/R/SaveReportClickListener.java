/*
 * Writes the diagnostics report to a new UTF-8 text file named byd_diagnostics_ plus a
 * yyyyMMdd_HHmmss timestamp and toasts the full path. It tries the public Documents folder first,
 * falling back to app storage; any failure causes one retry in the app's internal files folder
 * before an error toast.
 */
package R;

import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.fenvevia.monitor.DiagnosticsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SaveReportClickListener implements View.OnClickListener {
    public final DiagnosticsActivity activity;

    public SaveReportClickListener(DiagnosticsActivity diagnosticsActivity) {
        activity = diagnosticsActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            //noinspection deprecation
            File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // If Documents does not exist, the app-specific external folder is used, and if that
            // is unavailable (null) the internal files folder.
            if (!outputDir.exists()) {
                outputDir = activity.getExternalFilesDir(null);
            }
            if (outputDir == null) {
                outputDir = activity.getFilesDir();
            }
            File outputFile = new File(outputDir, "byd_diagnostics_" + timestamp + ".txt");
            // The stream is closed even if the write fails; an exception here jumps to the retry
            // below.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                fileOutputStream.write(activity.report.toString().getBytes("UTF-8"));
            }
            Toast.makeText(activity, "✅ Salvo em: " + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            try {
                // The retry takes a fresh timestamp and writes straight to internal storage; if
                // that fails too, the exception message is shown in a long toast.
                String fallbackTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                File fallbackFile = new File(activity.getFilesDir(), "byd_diagnostics_" + fallbackTimestamp + ".txt");
                try (FileOutputStream fileOutputStream = new FileOutputStream(fallbackFile)) {
                    fileOutputStream.write(activity.report.toString().getBytes("UTF-8"));
                }
                Toast.makeText(activity, "✅ Salvo em: " + fallbackFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                Toast.makeText(activity, "❌ Erro ao salvar: " + e2.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
