/*
 * Lowers the activity's shared climate temperature by one degree per click, then shows it and
 * sends it to the vehicle controller.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class AcTempDecreaseListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public AcTempDecreaseListener(ControlsActivity controlsActivity) {
        activity = controlsActivity;
    }

    @Override
    public void onClick(View view) {
        // At 17 or below the click is ignored, so 18 becomes 17 and stops there.
        if (activity.temperature > 17) {
            activity.temperature = activity.temperature - 1;
            activity.temperatureView.setText("" + activity.temperature + "°C");
            ControlsActivity.postStatusUpdate(activity, "" + activity.temperature + "°C", activity.vehicleController.setAcTempCelsius(activity.temperature));
        }
    }
}
