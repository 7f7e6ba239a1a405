/*
 * Click handler that sets the AC wind mode to 2 through the vehicle controller and posts the label
 * "Rosto+pé" with the call's result as a status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

/** setOnClickListener \u2192 {@code vehicleController.setAcWindMode(2)}. */
public final class FacePedalClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public FacePedalClickListener(ControlsActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Rosto+p\u00e9", activity.vehicleController.setAcWindMode(2));
    }
}
