/*
 * Handles the quick air-cleaning button by sending one cleaning request through
 * vehicleController.setAutoCleanAir. The success flag goes to the activity's status line.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AirCleanQuickListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AirCleanQuickListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // State 2 is one quick cleaning run, apart from auto mode's 1/0; passes its result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Limpeza rápida", activity.vehicleController.setAutoCleanAir(2));
    }
}
