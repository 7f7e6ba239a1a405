/*
 * Lowers the activity's shared fan level by one step per click, updating the "Nível N" label and
 * sending the level to the vehicle controller.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class FanSpeedDecreaseListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public FanSpeedDecreaseListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        // Level 0 is the floor; a click at 0 does nothing.
        if (activity.fanLevel > 0) {
            activity.fanLevel = activity.fanLevel - 1;
            activity.fanLevelView.setText("Nível " + activity.fanLevel);
            ControlsActivity.postStatusUpdate(activity, "Nível " + activity.fanLevel, activity.vehicleController.setAcWindLevel(activity.fanLevel));
        }
    }
}
