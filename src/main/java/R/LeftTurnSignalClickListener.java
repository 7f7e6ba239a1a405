/*
 * Toggles the left turn signal via setLeftTurnSignal. It styles the activity's left-indicator
 * button through HazardLightClickListener.showState and reports the requested state with its
 * result.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class LeftTurnSignalClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    /**
     * Starts false and follows only accepted requests, so it may drift from the car if the signal
     * changes elsewhere.
     */
    public boolean on;

    public LeftTurnSignalClickListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Each click asks for the other state; the button shows it only once the car took it.
        boolean want = !on;
        boolean ok = activity.vehicleController.setLeftTurnSignal(want ? 1 : 0);
        if (ok) on = want;
        // Uses the activity's left-indicator button rather than the clicked view.
        HazardLightClickListener.showState(activity, activity.leftIndicatorButton, on);
        ControlsActivity.postStatusUpdate(activity, "Seta esquerda " + (want ? "ligada" : "desligada"), ok);
    }
}
