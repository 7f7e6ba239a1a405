package R;

import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvevia.monitor.ControlsActivity;

public final class PanelBrightnessListener implements SeekBar.OnSeekBarChangeListener {
    public final ControlsActivity activity;
    public final TextView label;

    public PanelBrightnessListener(ControlsActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0..21 is brightness 1..22, as the label's starting "11" for progress 10 says.
        int level = progress + 1;
        label.setText("" + level);
        ControlsActivity.postStatusUpdate(activity, "Brilho " + level, activity.vehicleController.setBacklightBrightness(level));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
