package R;

import android.view.MotionEvent;
import android.view.View;

import com.fenvevia.monitor.FloatingButtonService;

/**
 * Drag + tap touch listener for floating button.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * ix and iy hold the window position at touch-down, rx and ry the raw touch point, and dg
     * whether movement passed the slop.
     */
    public int ix;
    public int iy;
    public float rx;
    public float ry;
    public boolean dg;
    public final FloatingButtonService service;

    public final FloatingButtonTask sa;

    public DragTouchListener(FloatingButtonService s, FloatingButtonTask sa) {
        this.service = s;
        this.dg = false;
        this.sa = sa;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ix = service.layoutParams.x;
                iy = service.layoutParams.y;
                rx = e.getRawX();
                ry = e.getRawY();
                dg = false;
                // Returning true on DOWN is what keeps MOVE and UP coming to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view itself moves; view-relative
                // coordinates would shift under the finger.
                int dx = (int) (e.getRawX() - rx);
                int dy = (int) (e.getRawY() - ry);
                if (!dg) {
                    // Movement over 4 dp on either axis starts a drag and cancels the pending long
                    // press. dg then stays true until the next DOWN.
                    if (Math.abs(dx) > service.dpToPx(4) || Math.abs(dy) > service.dpToPx(4)) {
                        dg = true;
                        service.handler.removeCallbacks(service.longPressRunnable);
                    }
                }
                if (dg) {
                    int sw = service.getResources().getDisplayMetrics().widthPixels;
                    int sh = service.getResources().getDisplayMetrics().heightPixels;
                    // Same clamp as FloatingButtonTask kind 0: the button stays fully on screen,
                    // and 0 is used when it is larger than the screen.
                    service.layoutParams.x = Math.max(0, Math.min(sw - service.buttonView.getWidth(), ix + dx));
                    service.layoutParams.y = Math.max(0, Math.min(sh - service.buttonView.getHeight(), iy + dy));
                    try {
                        service.windowManager.updateViewLayout(service.buttonView, service.layoutParams);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The position is saved to "floating_button" under x and y only after a drag. A
                // tap instead runs sa, if one was given.
                if (dg) {
                    final String KEY_FB_X = "x";
                    final String KEY_FB_Y = "y";
                    service.getSharedPreferences("floating_button", 0)
                            .edit().putInt(KEY_FB_X, service.layoutParams.x).putInt(KEY_FB_Y, service.layoutParams.y)
                            .apply();
                    service.refreshState();
                } else {
                    if (sa != null)
                        sa.run();
                }
                return true;
            // Cancel neither saves nor taps. A dragged position stays on screen but is not saved.
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }
}
