/*
 * Handles the DRL-on button by sending setDayTimeLight(1) to the vehicleController. It reports the
 * outcome with a fixed label.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class DrlOnListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DrlOnListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setDayTimeLight(1) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "DRL ligado", activity.vehicleController.setDayTimeLight(1));
    }
}
