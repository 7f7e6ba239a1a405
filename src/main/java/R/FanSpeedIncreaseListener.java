/*
 * Raises the activity's shared fan level by one step per click, updating the "Nível N" label and
 * sending the level to the vehicle controller.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class FanSpeedIncreaseListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public FanSpeedIncreaseListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        // Level 7 is the ceiling; a click at 7 or above does nothing.
        if (activity.fanLevel < 7) {
            activity.fanLevel = activity.fanLevel + 1;
            activity.fanLevelView.setText("Nível " + activity.fanLevel);
            ControlsActivity.postStatusUpdate(activity, "Nível " + activity.fanLevel, activity.vehicleController.setAcWindLevel(activity.fanLevel));
        }
    }
}
