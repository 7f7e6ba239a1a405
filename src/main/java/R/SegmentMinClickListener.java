/*
 * Click handler for a segment-length option. It writes segmentMinutes under segment_min through
 * ErrorLogger.putClampedInt, refreshes the activity's selection, and then calls
 * notifyCloudConfigChanged.
 */
package R;

import android.content.SharedPreferences;
import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

/** setOnClickListener \u2192 persiste e notifica servi\u00e7o. */
public final class SegmentMinClickListener implements View.OnClickListener {
    public final RecordingActivity activity;
    public final int segmentMinutes;

    public SegmentMinClickListener(RecordingActivity activity, int segmentMinutes) {
        this.activity = activity;
        this.segmentMinutes = segmentMinutes;
    }

    @Override public void onClick(View v) {
        RecordingActivity a = activity;
        SharedPreferences.Editor editor = a.settings.prefs.edit();
        ErrorLogger.putClampedInt(10, segmentMinutes, 1, editor, "segment_min");
        a.updateSelectionState();
        // The notification comes after the write, so whatever reacts to it runs after the new
        // segment value has been handed to the editor.
        a.notifyCloudConfigChanged();
    }
}
