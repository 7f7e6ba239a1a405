/*
 * Each click sends a defrost request with arguments 1 and 1 to the vehicle controller and reports
 * its result under the "Desembaçador frontal" label via postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class FrontDefrostClickListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public FrontDefrostClickListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        ControlsActivity.postStatusUpdate(activity, "Desembaçador frontal", activity.vehicleController.setAcDefrost(1, 1));
    }
}
