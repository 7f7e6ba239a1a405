/*
 * Drives the sunshade slider. The label follows the thumb while it moves, and the car gets a
 * single setSunshadePercentage request when the finger lifts. The result goes to the activity's
 * status line.
 */
package R;

import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvevia.monitor.ControlsActivity;

public final class BlindSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ControlsActivity activity;
    /**
     * The caption rewritten on every progress change; it only echoes the slider and never reads
     * the car.
     */
    public final TextView label;

    public BlindSeekListener(ControlsActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked, so the caption always
        // matches the bar.
        label.setText("Persiana (Cortina) " + progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sent once when the drag ends, not on every step of it.
        int p = seekBar.getProgress();
        ControlsActivity.postStatusUpdate(activity, "Persiana " + p + "%", activity.vehicleController.setSunshadePercentage(p));
    }
}
