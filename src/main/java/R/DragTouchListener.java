package R;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.fenvevia.monitor.FloatingButtonService;

/**
 * Drag + tap touch listener for floating button.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * startX and startY hold the window position at touch-down, downRawX and downRawY the raw
     * touch point, and dragging whether movement passed the slop.
     */
    public int startX;
    public int startY;
    public float downRawX;
    public float downRawY;
    public boolean dragging;
    public final FloatingButtonService service;

    public final FloatingButtonTask tapAction;

    public DragTouchListener(FloatingButtonService service, FloatingButtonTask tapAction) {
        this.service = service;
        this.dragging = false;
        this.tapAction = tapAction;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = service.layoutParams.x;
                startY = service.layoutParams.y;
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                dragging = false;
                // Returning true on DOWN is what keeps MOVE and UP coming to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view itself moves; view-relative
                // coordinates would shift under the finger.
                int dx = (int) (e.getRawX() - downRawX);
                int dy = (int) (e.getRawY() - downRawY);
                if (!dragging) {
                    // Movement over 4 dp on either axis starts a drag and cancels the pending long
                    // press. dragging then stays true until the next DOWN.
                    if (Math.abs(dx) > service.dpToPx(4) || Math.abs(dy) > service.dpToPx(4)) {
                        dragging = true;
                        service.handler.removeCallbacks(service.longPressRunnable);
                    }
                }
                if (dragging) {
                    int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = service.getResources().getDisplayMetrics().heightPixels;
                    // Same clamp as FloatingButtonTask kind 0: the button stays fully on screen,
                    // and 0 is used when it is larger than the screen.
                    service.layoutParams.x = Math.max(0, Math.min(screenWidth - service.buttonView.getWidth(), startX + dx));
                    service.layoutParams.y = Math.max(0, Math.min(screenHeight - service.buttonView.getHeight(), startY + dy));
                    try {
                        service.windowManager.updateViewLayout(service.buttonView, service.layoutParams);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The position is saved to "floating_button" under x and y only after a drag. A
                // tap instead runs tapAction, if one was given.
                if (dragging) {
                    final String KEY_FB_X = "x";
                    final String KEY_FB_Y = "y";
                    service.getSharedPreferences("floating_button", Context.MODE_PRIVATE)
                            .edit().putInt(KEY_FB_X, service.layoutParams.x).putInt(KEY_FB_Y, service.layoutParams.y)
                            .apply();
                    service.refreshState();
                } else {
                    if (tapAction != null)
                        tapAction.run();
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
