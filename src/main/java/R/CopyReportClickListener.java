/*
 * Copies the diagnostics report text held by DiagnosticsActivity to the system clipboard when
 * clicked and confirms with a short toast.
 */
package R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.fenvevia.monitor.DiagnosticsActivity;

public final class CopyReportClickListener implements View.OnClickListener {
    public final DiagnosticsActivity activity;

    public CopyReportClickListener(DiagnosticsActivity diagnosticsActivity) {
        activity = diagnosticsActivity;
    }

    @Override
    public void onClick(View view) {
        // If the manager is null, nothing is copied and no toast appears.
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The report is turned into a string at click time and stored as plain text with the
            // clip label "BYD Diagnostics".
            clipboardManager.setPrimaryClip(ClipData.newPlainText("BYD Diagnostics", activity.report.toString()));
            Toast.makeText(activity, "✅ Copiado para a área de transferência!", Toast.LENGTH_SHORT).show();
        }
    }
}
