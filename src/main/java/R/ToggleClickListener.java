/*
 * Click handler for the floating button's two toggles. Kind 0 flips sentry mode; any other value
 * flips drive recording. Each branch then refreshes the service state and reapplies the button
 * visual, in that order.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.CloudMonitorService;
import com.fenvevia.monitor.FloatingButtonService;

/** clickAction dos toggles do bot\u00e3o flutuante. */
public final class ToggleClickListener implements View.OnClickListener {
    public final FloatingButtonService service;
    /** 0 = sentry, outro = grava\u00e7\u00e3o. */
    public final int kind;

    public ToggleClickListener(FloatingButtonService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // Inverte o modo sentry e avisa o servico.
                CloudMonitorService.notifySentryToggle(service, !service.recordingPrefs.isSentryEnabled());
                service.refreshState();
                service.applyButtonVisual();
                break;
            }
            default: {
                // Alterna a gravacao na conducao.
                RecordingPrefs p = service.recordingPrefs;
                // The raw key is read with the same false default used by isSentryEnabled-style
                // getters, then inverted and stored through setRecordingEnabled before the
                // drive-config notification.
                p.setRecordingEnabled(!p.prefs.getBoolean(RecordingPrefs.KEY_RECORDING_ENABLED, false));
                CloudMonitorService.notifyDriveConfigChanged(service);
                service.refreshState();
                service.applyButtonVisual();
                break;
            }
        }
    }
}
