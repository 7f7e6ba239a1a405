/*
 * Raises the activity's shared climate temperature by one degree per click, then shows it and
 * sends it to the vehicle controller.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AcTempIncreaseListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AcTempIncreaseListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        // At 33 or above the click is ignored, so 32 becomes 33 and stops there.
        if (activity.temperature < 33) {
            activity.temperature = activity.temperature + 1;
            activity.temperatureView.setText("" + activity.temperature + "°C");
            ControlsActivity.postStatusUpdate(activity, "" + activity.temperature + "°C", activity.vehicleController.setAcTempCelsius(activity.temperature));
        }
    }
}
