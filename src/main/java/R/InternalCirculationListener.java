/*
 * Click handler that turns on internal air circulation by calling setAcCycleMode(1), then passes
 * its result and a label to the controls screen's status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class InternalCirculationListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public InternalCirculationListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // postStatusUpdate is static and takes the activity explicitly, along with the label and
        // the controller's return value.
        ControlsActivity.postStatusUpdate(activity, "Circulação interna", activity.vehicleController.setAcCycleMode(1));
    }
}
