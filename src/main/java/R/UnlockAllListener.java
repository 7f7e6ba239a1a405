/*
 * On click, calls unlockAll on the activity's vehicleController and passes the result, labelled
 * "Destrancando", to ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class UnlockAllListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public UnlockAllListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Destrancando", activity.vehicleController.unlockAll());
    }
}
