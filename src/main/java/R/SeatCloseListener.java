package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class SeatCloseListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public final int seatId;

    public SeatCloseListener(ControlsActivity activity, int seatId) {
        this.activity = activity;
        this.seatId = seatId;
    }

    @Override
    public void onClick(View v) {
        // Window state 2 (fechando) for this card's seat; the result goes to postStatusUpdate.
        ControlsActivity.postStatusUpdate(activity, "Janela " + seatId + " fechando", activity.vehicleController.setWindowState(seatId, 2));
    }
}
