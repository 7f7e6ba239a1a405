/*
 * Toggles background recording from the recording screen: it asks RecordingService whether it is
 * running, sends it a stop or start action to match, stores the matching recording flag in the
 * activity's settings and shows a toast. Either way it then queues a RecordingSyncTask on the
 * activity's handler.
 */
package R;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.fenvevia.monitor.RecordingActivity;
import com.fenvevia.monitor.RecordingService;

public final class RecordToggleListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public RecordToggleListener(RecordingActivity recordingActivity) {
        activity = recordingActivity;
    }

    @Override
    public void onClick(View view) {
        if (RecordingService.isServiceRunning()) {
            Intent stopIntent = new Intent(activity, RecordingService.class);
            stopIntent.setAction("com.fenvevia.monitor.STOP_RECORDING");
            activity.startService(stopIntent);
            activity.settings.setRecordingEnabled(false);
            Toast.makeText(activity, "Gravação parada", Toast.LENGTH_SHORT).show();
        } else {
            Intent startIntent = new Intent(activity, RecordingService.class);
            startIntent.setAction("com.fenvevia.monitor.START_RECORDING");
            // From Android 8.0 a service meant to run in the foreground is started with
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(startIntent);
            } else {
                activity.startService(startIntent);
            }
            activity.settings.setRecordingEnabled(true);
            Toast.makeText(activity, "Gravação iniciada", Toast.LENGTH_SHORT).show();
        }
        activity.handler.postDelayed(new RecordingSyncTask(activity, 0), 500);
    }
}
