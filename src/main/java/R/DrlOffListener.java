/*
 * Handles the DRL-off button by sending setDayTimeLight(0) to the vehicleController. It reports
 * success or failure with a fixed label.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class DrlOffListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DrlOffListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setDayTimeLight(0) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "DRL desligado", activity.vehicleController.setDayTimeLight(0));
    }
}
