/*
 * Click handler that sets the AC wind mode to 3 through the vehicle controller and posts the label
 * "Modo pé" with the call's result as a status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

/** setOnClickListener \u2192 {@code vehicleController.setAcWindMode(3)}. */
public final class PedalModeClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public PedalModeClickListener(ControlsActivity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Modo p\u00e9", activity.vehicleController.setAcWindMode(3));
    }
}
