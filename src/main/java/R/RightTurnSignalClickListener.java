package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class RightTurnSignalClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public boolean on;

    public RightTurnSignalClickListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Each click asks for the other state; the button shows it only once the car took it.
        boolean want = !on;
        boolean ok = activity.vehicleController.setRightTurnSignal(want ? 1 : 0);
        if (ok) on = want;
        HazardLightClickListener.showState(activity, activity.rightIndicatorButton, on);
        ControlsActivity.postStatusUpdate(activity, "Seta direita " + (want ? "ligada" : "desligada"), ok);
    }
}
