/*
 * Each click sends a ventilation request with argument 1 to the activity's vehicle controller and
 * passes the "Ventilação" label and the call's result to ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AcVentilationClickListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AcVentilationClickListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        ControlsActivity.postStatusUpdate(activity, "Ventilação", activity.vehicleController.setAcVentilation(1));
    }
}
