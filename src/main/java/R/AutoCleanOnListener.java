/*
 * Handles the button that turns automatic air cleaning on. It sends state 1 through
 * vehicleController.setAutoCleanAir and reports the result on the activity's status line.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AutoCleanOnListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AutoCleanOnListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setAutoCleanAir(1) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Limpeza automática ligada", activity.vehicleController.setAutoCleanAir(1));
    }
}
