/*
 * Click handler that sets the AC wind mode to 1 through the vehicle controller and posts the label
 * "Modo rosto" with the call's result as a status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

/** setOnClickListener \u2192 {@code vehicleController.setAcWindMode(1)}. */
public final class FaceModeClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public FaceModeClickListener(ControlsActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Modo rosto", activity.vehicleController.setAcWindMode(1));
    }
}
