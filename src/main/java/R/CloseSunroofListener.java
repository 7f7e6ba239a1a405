package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class CloseSunroofListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public CloseSunroofListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ControlsActivity act = this.activity;
        // Passes the closeMoonRoof result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(act, "Teto solar fechando", act.vehicleController.closeMoonRoof());
    }
}
