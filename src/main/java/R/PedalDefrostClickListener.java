/*
 * Click handler that sets the AC wind mode to 4 through the vehicle controller and posts the label
 * "Pé+desemb" with the call's result as a status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

/** setOnClickListener \u2192 {@code vehicleController.setAcWindMode(4)}. */
public final class PedalDefrostClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public PedalDefrostClickListener(ControlsActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "P\u00e9+desemb",
                activity.vehicleController.setAcWindMode(4));
    }
}
