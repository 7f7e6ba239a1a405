/*
 * Click handler that calls setAcCycleMode(0) on the activity's vehicle controller and passes its
 * result, together with the label "Circulação externa", to ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

/** setOnClickListener \u2192 {@code vehicleController.setAcCycleMode(0)}. */
public final class ExternalCirculationClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public ExternalCirculationClickListener(ControlsActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        // The controller call runs before postStatusUpdate, because its return value is an
        // argument.
        ControlsActivity.postStatusUpdate(activity, "Circula\u00e7\u00e3o externa",
                activity.vehicleController.setAcCycleMode(0));
    }
}
