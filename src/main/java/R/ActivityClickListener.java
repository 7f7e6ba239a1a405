/*
 * Handles clicks for ControlsActivity, choosing the action by an integer kind given at
 * construction; only kind 0 is handled, and it closes the screen.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.ControlsActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final ControlsActivity activity;
    /**
     * Fixed per instance; any value other than 0 makes onClick do nothing.
     */
    public final int kind;

    public ActivityClickListener(ControlsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // kind 0: the header's back arrow closes the screen.
        if (kind == 0) activity.finish();
    }
}
