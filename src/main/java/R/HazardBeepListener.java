/*
 * Toggles hazard lights with the horn via setHazardLightsAndHorn. It styles the given button
 * through HazardLightClickListener.showState and reports the requested state with its result.
 */
package R;

import android.view.View;
import android.widget.Button;

import com.fenvevia.monitor.ControlsActivity;

public final class HazardBeepListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public final Button button;
    /**
     * Starts false and changes only when the car accepts a request, so it tracks the last
     * confirmed state, not a reading.
     */
    public boolean on;

    public HazardBeepListener(ControlsActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Toggles like the hazard button, on its own button and with the horn.
        boolean want = !on;
        // Sends 1 to switch on and 0 to switch off.
        boolean ok = activity.vehicleController.setHazardLightsAndHorn(want ? 1 : 0);
        if (ok) on = want;
        // Redrawn even on failure, so the button falls back to the confirmed state.
        HazardLightClickListener.showState(activity, button, on);
        ControlsActivity.postStatusUpdate(activity, "Alerta + bipe " + (want ? "ligado" : "desligado"), ok);
    }
}
