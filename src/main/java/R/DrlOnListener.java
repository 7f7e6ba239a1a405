package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class DrlOnListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DrlOnListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ControlsActivity act = this.activity;
        // Passes the setDayTimeLight(1) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(act, "DRL ligado", act.vehicleController.setDayTimeLight(1));
    }
}
