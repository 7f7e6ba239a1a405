/*
 * Handles the button that turns automatic air cleaning off. It sends state 0 through
 * vehicleController.setAutoCleanAir and reports the result on the activity's status line.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AutoCleanOffListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AutoCleanOffListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setAutoCleanAir(0) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Limpeza automática desligada", activity.vehicleController.setAutoCleanAir(0));
    }
}
