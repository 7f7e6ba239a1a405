package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class MaxCoolListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public MaxCoolListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setAcMaxCooling(1) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Max Cool", activity.vehicleController.setAcMaxCooling(1));
    }
}
