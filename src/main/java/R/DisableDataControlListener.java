/*
 * Turns data usage metering off on click. The shared setDataControl also serves the enable button.
 * It saves the choice in CloudMonitorService's preferences and, if the service is running, starts
 * or stops its sampler right away.
 */
package R;

import android.content.Context;
import android.view.View;

import com.fenvevia.monitor.CloudMonitorService;
import com.fenvevia.monitor.ControlsActivity;

public final class DisableDataControlListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DisableDataControlListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        setDataControl(activity, false);
    }

    /**
     * Data usage control: DataUsageTracker's metering. The pref keeps the choice for the next start
     * of CloudMonitorService; a running one follows at once.
     */
    public static void setDataControl(ControlsActivity a, boolean on) {
        // Written first, so a service started later reads the new choice even if no instance
        // exists now.
        ErrorLogger.putBoolean(a.getSharedPreferences(CloudMonitorService.PREFS, Context.MODE_PRIVATE), CloudMonitorService.KEY_DATA_CONTROL, on);
        // Null whenever the service is not running; then only the preference changes.
        CloudMonitorService s = CloudMonitorService.instance;
        if (s != null && on) s.dataUsage.startSampler();
        if (s != null && !on) {
            // Clears the flag before interrupting, so a sampler woken by the interrupt finds
            // sampling already off.
            s.dataUsage.sampling = false;
            if (s.dataUsage.samplerThread != null) s.dataUsage.samplerThread.interrupt();
        }
        // Always reports success; neither the preference write nor the sampler change is checked.
        ControlsActivity.postStatusUpdate(a, on ? "Controle de dados ativado" : "Controle de dados desativado", true);
    }
}
