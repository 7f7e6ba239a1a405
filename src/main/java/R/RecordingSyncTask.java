package R;

import com.fenvevia.monitor.RecordingActivity;

/** Kind 0: the refresh the record toggle posts once the service has had time to start or stop. */
public final class RecordingSyncTask implements Runnable {
    public final RecordingActivity activity;
    public final int kind;

    public RecordingSyncTask(RecordingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.updateSelectionState();
    }
}
