package R;

import android.content.SharedPreferences;

import com.fenvevia.monitor.RecordingService;

/** Posts the service's task a changed recording setting calls for. */
public final class RecordingPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final RecordingService service;

    public RecordingPrefsListener(RecordingService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("sentry_enabled".equals(key)) {
            service.mainHandler.post(new RecordingServiceTask(service, 1));
        } else if ("sentry_continuous_off".equals(key) && !prefs.getBoolean(key, false)) {
            service.mainHandler.post(new RecordingServiceTask(service, 3));
        } else if ("cleanup_enabled".equals(key) || "max_gb".equals(key) || "max_days".equals(key)) {
            service.mainHandler.post(new RecordingServiceTask(service, 2));
        }
    }
}
