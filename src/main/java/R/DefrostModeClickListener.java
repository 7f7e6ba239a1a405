/*
 * Handles the defrost button by selecting wind mode 5 through vehicleController.setAcWindMode. The
 * result is reported with a fixed label on the activity's status line.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class DefrostModeClickListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DefrostModeClickListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Wind mode 5, after the four of the other buttons; passes its result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Modo desemb.", activity.vehicleController.setAcWindMode(5));
    }
}
