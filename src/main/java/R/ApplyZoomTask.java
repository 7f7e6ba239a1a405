/*
 * Runnable that calls PlaybackActivity.applyZoom on the activity it was built with whenever it
 * runs.
 */
package R;

import com.fenvevia.monitor.PlaybackActivity;

/** Kind 3 (the only one): posted on the TextureView once the video's size is known, re-applies the zoom. */
public final class ApplyZoomTask implements Runnable {
    public final PlaybackActivity activity;
    public final int kind;

    public ApplyZoomTask(PlaybackActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.applyZoom();
    }
}
