/*
 * Drives a retention seek bar: while dragging it shows progress plus one with a suffix, and on
 * release it writes that value to preferences through the shared RetentionSetting's activity.
 */
package R;

import android.widget.SeekBar;
import android.widget.TextView;

public final class RetentionSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public final RetentionSetting state;

    public final String suffix;

    public RetentionSeekBarListener(TextView label, String suffix, RetentionSetting state) {
        this.suffix = suffix;
        this.state = state;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based, so progress 4 shows as "5" followed by the suffix.
        label.setText((progress + 1) + suffix);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newValue = seekBar.getProgress() + 1;
        // Mode 0 writes the "max_gb" key with bounds 64 and 1; any other mode writes "max_days"
        // with 30 and 1, and both call notifyCloudConfigChanged.
        switch (state.mode) {
            case 0 -> {
                ErrorLogger.putClampedInt(64, newValue, 1, state.activity.settings.prefs.edit(), "max_gb");
                state.activity.notifyCloudConfigChanged();
            }
            default -> {
                ErrorLogger.putClampedInt(30, newValue, 1, state.activity.settings.prefs.edit(), "max_days");
                state.activity.notifyCloudConfigChanged();
            }
        }
    }
}
