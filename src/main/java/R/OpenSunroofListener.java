package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class OpenSunroofListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public OpenSunroofListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the openMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Teto solar abrindo", activity.vehicleController.openMoonRoof());
    }
}
