/*
 * On click, calls closeAllWindows on the activity's vehicleController and passes the result,
 * labelled "Janelas fechando", to ControlsActivity.postStatusUpdate.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class CloseWindowsListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public CloseWindowsListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ControlsActivity.postStatusUpdate(activity, "Janelas fechando", activity.vehicleController.closeAllWindows());
    }
}
