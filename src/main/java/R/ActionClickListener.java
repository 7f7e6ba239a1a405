/*
 * Routes a click to an action picked by mode, with value as its argument. Modes 0 and 2 set or
 * clear the selected camera on a PlaybackActivity, and mode 1 switches its day and reloads clips.
 * Every other mode stores a bitrate setting on a RecordingActivity. Each branch casts target, so
 * the activity must be the type its mode expects or a ClassCastException is thrown.
 */
package R;

import android.app.Activity;
import android.view.View;

import com.fenvevia.monitor.PlaybackActivity;
import com.fenvevia.monitor.RecordingActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity target;
    public final int value;

    public ActionClickListener(Activity activity, int val, int mode) {
        this.mode = mode;
        this.target = activity;
        this.value = val;
    }

    @Override
    public final void onClick(View v) {
        int val = this.value;
        Activity activity = this.target;
        switch (this.mode) {
            case 0:
                /* A second click within 400 ms clears the camera selection */
                PlaybackActivity pa = (PlaybackActivity) activity;
                long now = System.currentTimeMillis();
                // lastCameraTapMs lives on the activity, so all listeners on it share it, and a
                // tap on another camera within 400 ms also clears the selection. Example: taps at
                // 1000 and 1300 ms give 300 < 400, so selectedCamera becomes -1.
                if (now - pa.lastCameraTapMs < 400) {
                    pa.selectedCamera = -1;
                    // applyZoom and both highlight updates run after every change to
                    // selectedCamera so zoom and highlights follow it.
                    pa.applyZoom();
                    pa.updateCameraHighlight();
                    pa.updateGridSelection();
                } else {
                    pa.selectedCamera = val;
                    pa.applyZoom();
                    pa.updateCameraHighlight();
                    pa.updateGridSelection();
                }
                // The time is stamped on every click, including a clearing one, so a third
                // click selects val again once 400 ms have passed since the clearing one.
                pa.lastCameraTapMs = now;
                break;
            case 1:
                PlaybackActivity pa2 = (PlaybackActivity) activity;
                // The day is assigned first; then clips are loaded and the hour list and clip grid
                // are refreshed, in that order.
                pa2.day = val;
                pa2.loadDayClips();
                pa2.updateHourList();
                pa2.updateClipGrid();
                break;
            case 2:
                PlaybackActivity pa3 = (PlaybackActivity) activity;
                long time2 = System.currentTimeMillis();
                // Same double-tap handling as mode 0, with the same 400 ms window and the same
                // shared timestamp.
                if (time2 - pa3.lastCameraTapMs < 400) {
                    pa3.selectedCamera = -1;
                    pa3.applyZoom();
                    pa3.updateCameraHighlight();
                    pa3.updateGridSelection();
                } else {
                    pa3.selectedCamera = val;
                    pa3.applyZoom();
                    pa3.updateCameraHighlight();
                    pa3.updateGridSelection();
                }
                pa3.lastCameraTapMs = time2;
                break;
            default:
                /* Recording bitrate setting */
                RecordingActivity ra = (RecordingActivity) activity;
                // The value goes through the activity's settings editor under drive_bitrate_mbps;
                // the selection state and cloud config notice follow the write.
                ErrorLogger.putClampedInt(20, val, 1, ra.settings.prefs.edit(), "drive_bitrate_mbps");
                ra.updateSelectionState();
                ra.notifyCloudConfigChanged();
                break;
        }
    }
}
