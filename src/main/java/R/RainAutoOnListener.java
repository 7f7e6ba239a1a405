package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class RainAutoOnListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public RainAutoOnListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the setRainCloseWindow(1) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(activity, "Fechar na chuva ligado", activity.vehicleController.setRainCloseWindow(1));
    }
}
