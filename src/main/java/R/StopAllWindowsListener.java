package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class StopAllWindowsListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public StopAllWindowsListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the stopAllWindows result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Janelas paradas", activity.vehicleController.stopAllWindows());
    }
}
