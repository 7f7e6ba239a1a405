package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class SeatOpenListener implements View.OnClickListener {
    public final ControlsActivity activity;
    public final int seatId;

    public SeatOpenListener(ControlsActivity activity, int seatId) {
        this.activity = activity;
        this.seatId = seatId;
    }

    @Override
    public void onClick(View v) {
        // Window state 1 (abrindo) for this card's seat; the result goes to postStatusUpdate.
        ControlsActivity.postStatusUpdate(activity, "Janela " + seatId + " abrindo", activity.vehicleController.setWindowState(seatId, 1));
    }
}
