package R;

import android.provider.Settings;
import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class OpenAdbListener implements View.OnClickListener {
    public final ControlsActivity activity;

    public OpenAdbListener(ControlsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean ok;
        try {
            // Turns on USB debugging; the head unit grants WRITE_SECURE_SETTINGS to system apps
            // (elsewhere: adb shell pm grant).
            ok = Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        } catch (SecurityException e) {
            ErrorLogger.log(e, new StringBuilder("ADB: "));
            ok = false;
        }
        ControlsActivity.postStatusUpdate(activity, "ADB aberto", ok);
    }
}
