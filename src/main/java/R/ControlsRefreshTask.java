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
        ControlsActivity a = activity;
        // A failed read (the reader's sentinel) falls outside the buttons' bounds and is skipped.
        int t = a.dataReader.getAcTemperature();
        if (t >= 17 && t <= 33) {
            a.temperature = t;
            a.temperatureView.setText(t + "\u00B0C");
        }
        int f = a.dataReader.getAcWindLevel();
        if (f >= 0 && f <= 7) {
            a.fanLevel = f;
            a.fanLevelView.setText("N\u00edvel " + f);
        }
        a.mainHandler.postDelayed(this, 5000);
    }
}
