/*
 * Handles the close-sunroof button by calling vehicleController.closeMoonRoof. The success flag
 * and a fixed label go to postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class CloseSunroofListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public CloseSunroofListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the closeMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Teto solar fechando", activity.vehicleController.closeMoonRoof());
    }
}
