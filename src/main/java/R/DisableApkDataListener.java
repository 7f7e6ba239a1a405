/*
 * Turns the app's CloudMonitorService component off on click. The shared setDataService also
 * serves the enable button. It stops the service, flips the component's enabled state in the
 * package manager, reads the state back to confirm it and, when enabling, starts the service
 * again. The outcome goes to the controls screen's status line.
 */
package R;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.fenvevia.monitor.CloudMonitorService;
import com.fenvevia.monitor.ControlsActivity;

public final class DisableApkDataListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public DisableApkDataListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        setDataService(activity, false);
    }

    /**
     * The APK's data part, CloudMonitorService (everything sent to the server), switched in the
     * package manager: disabled, no start reaches it until it is enabled again.
     */
    public static void setDataService(ControlsActivity a, boolean on) {
        ComponentName cloud = new ComponentName(a, CloudMonitorService.class);
        PackageManager pm = a.getPackageManager();
        // Stops the running instance first, because disabling the component alone does not end a
        // service that is already running.
        if (!on) a.stopService(new Intent().setComponent(cloud));
        // DONT_KILL_APP keeps the app's own process, and this screen, alive while the state
        // changes.
        pm.setComponentEnabledSetting(cloud, on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Reads the setting back, so ok reflects the state the package manager actually holds, not
        // just that the call returned.
        boolean ok = pm.getComponentEnabledSetting(cloud) == (on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // Starts only after enabling, since a disabled component cannot be started; a null
        // ComponentName counts as failure.
        if (on) ok &= a.startService(new Intent().setComponent(cloud)) != null;
        ControlsActivity.postStatusUpdate(a, on ? "APK de dados ativado" : "APK de dados desativado", ok);
    }
}
