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
        ControlsActivity act = this.activity;
        // Passes the setRainCloseWindow(0) result to postStatusUpdate with the label shown to the user.
        ControlsActivity.postStatusUpdate(act, "Fechar na chuva desligado", act.vehicleController.setRainCloseWindow(0));
    }
}
