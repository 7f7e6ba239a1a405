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
        ControlsActivity act = this.activity;
        // Window state 2 (fechando) for this card's seat; the result goes to postStatusUpdate.
        ControlsActivity.postStatusUpdate(act, "Janela " + seatId + " fechando", act.vehicleController.setWindowState(seatId, 2));
    }
}
