/*
 * Supplies one of the four grid surfaces to a CameraActivity, with slot picking the field: 0
 * right, 1 rear, 2 front, 3 left. Creation also updates the shared gridSurfaceCount and retries
 * startPanorama.
 */
package R;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.fenvevia.monitor.CameraActivity;

public final class CameraSurfaceSlotCallback implements SurfaceHolder.Callback {
    public final CameraActivity activity;
    public final int slot;

    public CameraSurfaceSlotCallback(CameraActivity activity, int slot) {
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        CameraActivity act = this.activity;
        // A slot outside 0 to 3 stores no surface, yet the code after the switch still raises the
        // count and calls startPanorama.
        switch (this.slot) {
            case 0:
                act.rightSurface = surface;
                break;
            case 1:
                act.rearSurface = surface;
                break;
            case 2:
                act.frontSurface = surface;
                break;
            case 3:
                act.leftSurface = surface;
                break;
        }
        // gridSurfaceCount rises by one for each created surface and falls by one for each
        // destroyed surface; startPanorama runs after every creation.
        act.gridSurfaceCount++;
        CameraActivity.startPanorama(this.activity);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Only the count is lowered; the slot's surface field keeps its last value.
        this.activity.gridSurfaceCount--;
    }
}
