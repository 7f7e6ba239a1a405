/*
 * Toggles the hazard lights and provides showState, the on/off styling shared with the turn-signal
 * and hazard-beep buttons. Each click requests the opposite of the last confirmed state. The
 * stored state and button look change only when the controller reports success, and the requested
 * state is always announced with its result.
 */
package R;

import android.view.View;
import android.widget.Button;

import com.fenvevia.monitor.ControlsActivity;

public final class HazardLightClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    /**
     * Local memory of the last accepted request, starting false; it is never read back from the
     * car.
     */
    public boolean on;

    public HazardLightClickListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Each click asks for the other state; the button shows it only once the car took it.
        boolean want = !on;
        // Sends 1 to switch on and 0 to switch off.
        boolean ok = activity.vehicleController.setHazardLights(want ? 1 : 0);
        if (ok) on = want;
        showState(activity, activity.hazardButton, on);
        // The label names the requested state even when ok is false, so a failure reads as that
        // state failing.
        ControlsActivity.postStatusUpdate(activity, "Alerta " + (want ? "ligado" : "desligado"), ok);
    }

    /** On: amber fill and border; off: styleButton's card look. */
    public static void showState(ControlsActivity a, Button button, boolean on) {
        // Builds a fresh rounded drawable on every call; on uses AMBER_COLOR passed through
        // withAlpha with 80 as the fill and AMBER_COLOR as the border.
        button.setBackground(ControlsActivity.createRoundedBackground(
                on ? ControlsActivity.withAlpha(ControlsActivity.AMBER_COLOR, 80) : ControlsActivity.CARD_COLOR,
                on ? ControlsActivity.AMBER_COLOR : ControlsActivity.BORDER_COLOR, a.dp(8), a.dp(1)));
    }
}
