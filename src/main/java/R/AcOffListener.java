/*
 * Handles the AC-off button by asking the activity's vehicleController to stop the AC. The
 * controller's success flag and a fixed label go to ControlsActivity.postStatusUpdate, which shows
 * the outcome.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AcOffListener implements View.OnClickListener {
    /**
     * Supplies both the vehicleController that is called and the screen that receives the status
     * line.
     */
    public final ControlsActivity activity;

    public AcOffListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the stopAc result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "AC desligado", activity.vehicleController.stopAc());
    }
}
