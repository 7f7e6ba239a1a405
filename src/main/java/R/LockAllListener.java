/*
 * On click, calls lockAll on the activity's vehicleController and passes the result, labelled
 * "Trancando", to ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class LockAllListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public LockAllListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Trancando", activity.vehicleController.lockAll());
    }
}
