/*
 * Refreshes the climate readouts on ControlsActivity every 5 seconds. It reads AC temperature and
 * fan level from the data reader and updates the stored values and text views only when each
 * reading is in range. Then it re-posts itself on the main handler.
 */
package R;

import com.fenvevia.monitor.ControlsActivity;

public final class ControlsRefreshTask implements Runnable {
    public final int kind;
    public final ControlsActivity activity;

    public ControlsRefreshTask(int kind, ControlsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // kind 4: ControlsActivity's refresh, posted by onResume and removed by onPause.
        if (kind != 4) return;
        // A failed read (the reader's sentinel) falls outside the buttons' bounds and is skipped.
        int t = activity.dataReader.getAcTemperature();
        // For example, 22 shows "22°C", while 16 or 34 leaves the previous value and text
        // untouched.
        if (t >= 17 && t <= 33) {
            activity.temperature = t;
            activity.temperatureView.setText(t + "\u00B0C");
        }
        int f = activity.dataReader.getAcWindLevel();
        // Fan level accepts 0 to 7; a value outside that keeps the last good level shown.
        if (f >= 0 && f <= 7) {
            activity.fanLevel = f;
            activity.fanLevelView.setText("N\u00edvel " + f);
        }
        // Re-posts this same instance after every run, so the loop continues until the pending
        // callback is removed.
        activity.mainHandler.postDelayed(this, 5000);
    }
}
