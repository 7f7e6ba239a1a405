/*
 * Click handler that calls setAcDefrost(2, 1) on the vehicle controller and reports the result,
 * labelled as rear defroster, through the controls screen's status update.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class RearDefrosterListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public RearDefrosterListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The label is a fixed string, and only the controller's return value varies per click.
        ControlsActivity.postStatusUpdate(activity, "Desembaçador traseiro", activity.vehicleController.setAcDefrost(2, 1));
    }
}
