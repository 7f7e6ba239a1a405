/*
 * Click handler that chooses internal storage for recordings by setting use_external to false,
 * then refreshes the screen's selection state.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.RecordingActivity;

public final class InternalStorageListener implements View.OnClickListener {
    public final RecordingActivity activity;

    public InternalStorageListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // updateSelectionState already reads the new value.
        activity.settings.prefs.edit().putBoolean("use_external", false).apply();
        activity.updateSelectionState();
    }
}
