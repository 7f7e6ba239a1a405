/*
 * One listener per sensitivity option: the click stores its fixed level under
 * "sentry_sensitivity", passed with bounds 3 and 0, then refreshes the highlighted choice on
 * RecordingActivity.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

public final class SensitivityClickListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public final int level;

    public SensitivityClickListener(RecordingActivity recordingActivity, int level) {
        this.level = level;
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        ErrorLogger.putClampedInt(3, level, 0, activity.settings.prefs.edit(), "sentry_sensitivity");
        activity.updateSelectionState();
    }
}
