/*
 * Opens the playback screen from the recording screen: each click starts PlaybackActivity with an
 * explicit intent built from RecordingActivity.
 */
package R;

import android.content.Intent;
import android.view.View;

import com.fenvevia.monitor.PlaybackActivity;
import com.fenvevia.monitor.RecordingActivity;

public final class PlaybackOpenListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public PlaybackOpenListener(RecordingActivity recordingActivity) {
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, PlaybackActivity.class));
    }
}
