package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class SunroofComfortListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public SunroofComfortListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the comfortMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Teto solar em conforto", activity.vehicleController.comfortMoonRoof());
    }
}
