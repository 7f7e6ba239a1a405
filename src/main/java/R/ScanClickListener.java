/*
 * Starts a diagnostics scan off the UI thread after locking the scan, save and copy buttons and
 * resetting the progress bar and report.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.DiagnosticsActivity;

public final class ScanClickListener implements View.OnClickListener {
    public final DiagnosticsActivity activity;

    public ScanClickListener(DiagnosticsActivity diagnosticsActivity) {
        activity = diagnosticsActivity;
    }

    @Override
    public void onClick(View view) {
        activity.scanButton.setEnabled(false);
        activity.scanButton.setText("⏳ Escaneando...");
        activity.saveButton.setEnabled(false);
        activity.copyButton.setEnabled(false);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.progressBar.setProgress(0);
        // The report is replaced before the thread starts, so the previous scan's text cannot
        // appear in the new one.
        activity.report = new StringBuilder();
        activity.reportView.setText("");
        new Thread(new DiagnosticsScanTask(activity, 0)).start();
    }
}
