/*
 * Closes the diagnostics screen by finishing its activity when the button is clicked.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.DiagnosticsActivity;

public final class DiagnosticsCloseListener implements View.OnClickListener {
    public final DiagnosticsActivity activity;

    public DiagnosticsCloseListener(DiagnosticsActivity diagnosticsActivity) {
        activity = diagnosticsActivity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
