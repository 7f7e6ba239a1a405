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
        ControlsActivity act = this.activity;
        // Passes the openMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(act, "Teto solar abrindo", act.vehicleController.openMoonRoof());
    }
}
