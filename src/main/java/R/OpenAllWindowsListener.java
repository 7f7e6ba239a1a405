package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class OpenAllWindowsListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public OpenAllWindowsListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the openAllWindows result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Janelas abrindo", activity.vehicleController.openAllWindows());
    }
}
