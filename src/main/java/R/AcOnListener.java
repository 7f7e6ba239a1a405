/*
 * Handles the AC-on button by calling the activity's vehicleController.startAc. The returned
 * success flag is reported with a fixed label through ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AcOnListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AcOnListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the startAc result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "AC ligado", activity.vehicleController.startAc());
    }
}
