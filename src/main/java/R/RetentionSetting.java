package R;

import com.fenvevia.monitor.RecordingActivity;

/** What a retention bar stores into: mode 0 max_gb, 1 max_days (RetentionSeekBarListener reads both). */
public final class RetentionSetting {
    public final RecordingActivity activity;
    public final int mode;

    public RetentionSetting(RecordingActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }
}
