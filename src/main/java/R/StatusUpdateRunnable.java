package R;

import android.widget.Toast;

import com.fenvevia.monitor.ControlsActivity;

/** Shows a command's label and whether the car took it; runs on the main looper. */
public final class StatusUpdateRunnable implements Runnable {
    public final ControlsActivity activity;
    public final String label;
    public final boolean ok;

    public StatusUpdateRunnable(ControlsActivity activity, String label, boolean ok) {
        this.activity = activity;
        this.label = label;
        this.ok = ok;
    }

    @Override
    public void run() {
        Toast.makeText(activity, (ok ? "\u2705 " : "\u274C Falhou: ") + label, Toast.LENGTH_SHORT).show();
    }
}
