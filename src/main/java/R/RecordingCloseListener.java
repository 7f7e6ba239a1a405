/*
 * Closes the recording screen by finishing RecordingActivity when clicked.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

public final class RecordingCloseListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public RecordingCloseListener(RecordingActivity recordingActivity) {
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
