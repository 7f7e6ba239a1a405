package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class SeatStopListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public final int seatId;

    public SeatStopListener(ControlsActivity activity, int seatId) {
        this.activity = activity;
        this.seatId = seatId;
    }

    @Override
    public void onClick(View v) {
        // Window state 3 (parada) for this card's seat; the result goes to postStatusUpdate.
        ControlsActivity.postStatusUpdate(activity, "Janela " + seatId + " parada", activity.vehicleController.setWindowState(seatId, 3));
    }
}
