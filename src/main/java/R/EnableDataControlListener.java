/*
 * Handles the enable button for data control by calling DisableDataControlListener.setDataControl
 * with true, which stores the choice and starts the sampler.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class EnableDataControlListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public EnableDataControlListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DisableDataControlListener.setDataControl(activity, true);
    }
}
