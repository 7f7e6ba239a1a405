/*
 * Closes the CameraActivity it holds by calling finish, whichever view was clicked.
 */
package R;

import android.view.View;

import com.fenvevia.monitor.CameraActivity;

public final class CameraCloseListener implements View.OnClickListener {
    public final CameraActivity activity;

    public CameraCloseListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
