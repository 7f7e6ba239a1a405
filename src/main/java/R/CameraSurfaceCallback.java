/*
 * Tracks the single-camera surface for a CameraActivity. On creation it stores the surface in
 * selectedSurface and calls startPanorama. On destruction it clears the field, and size changes
 * are ignored.
 */
package R;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.fenvevia.monitor.CameraActivity;

public final class CameraSurfaceCallback implements SurfaceHolder.Callback {
    public final CameraActivity activity;

    public CameraSurfaceCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        CameraActivity act = this.activity;
        act.selectedSurface = surface;
        CameraActivity.startPanorama(act);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the activity no longer holds a destroyed surface.
        this.activity.selectedSurface = null;
    }
}
