package R;

import android.view.View;
import android.widget.TextView;

import com.fenvevia.monitor.ControlsActivity;

public final class ToggleLogsListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public boolean logsOn;
    public final RecordingPrefs prefs;

    public ToggleLogsListener(ControlsActivity activity, boolean logsOn, RecordingPrefs prefs) {
        this.activity = activity;
        this.logsOn = logsOn;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        // AppLog reads file_log_enabled on every line, so the file log follows at once.
        logsOn = !logsOn;
        ErrorLogger.putBoolean(prefs.prefs, "file_log_enabled", logsOn);
        // Same text and colors as onCreate gives the button.
        int color = logsOn ? ControlsActivity.AMBER_COLOR : ControlsActivity.NEUTRAL_COLOR;
        ((TextView) v).setText(logsOn ? "\uD83D\uDCCB LOGS: LIGADOS" : "\uD83D\uDCCB LOGS: DESLIGADOS");
        v.setBackground(ControlsActivity.createRoundedBackground(ControlsActivity.withAlpha(color, 30),
                ControlsActivity.withAlpha(color, 100), activity.dp(10), activity.dp(1)));
        ControlsActivity.postStatusUpdate(activity, logsOn ? "Logs ligados" : "Logs desligados", true);
    }
}
