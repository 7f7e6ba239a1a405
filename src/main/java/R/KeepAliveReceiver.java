/*
 * Forwards every broadcast it receives to the static KeepAliveAccessibilityService.keepAlive call,
 * ignoring the intent's action and extras.
 */
package R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvevia.monitor.KeepAliveAccessibilityService;

/**
 * Receptor que repassa cada broadcast ao {@link KeepAliveAccessibilityService}.
 */
public final class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeepAliveAccessibilityService.keepAlive();
    }
}
