package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class RainAutoOffListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public RainAutoOffListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setRainCloseWindow(0) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Fechar na chuva desligado", activity.vehicleController.setRainCloseWindow(0));
    }
}
