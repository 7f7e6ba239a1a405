/*
 * Handles the enable button for the data service by calling DisableApkDataListener.setDataService
 * with true, which re-enables and starts CloudMonitorService.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class EnableApkDataListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public EnableApkDataListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DisableApkDataListener.setDataService(activity, true);
    }
}
