package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class StopSunroofListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public StopSunroofListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the stopMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Teto solar parado", activity.vehicleController.stopMoonRoof());
    }
}
