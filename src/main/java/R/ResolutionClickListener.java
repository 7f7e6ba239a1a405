/*
 * One listener per resolution option: the click stores its fixed mode as the "resolution_mode"
 * preference, refreshes the highlighted choice and then calls notifyCloudConfigChanged.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

public final class ResolutionClickListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public final int mode;

    public ResolutionClickListener(RecordingActivity recordingActivity, int mode) {
        this.mode = mode;
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        activity.settings.prefs.edit().putInt("resolution_mode", mode).apply();
        activity.updateSelectionState();
        activity.notifyCloudConfigChanged();
    }
}
