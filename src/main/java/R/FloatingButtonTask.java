/*
 * Runnable with three behaviours for the floating button, chosen by kind. Kind 0 clamps the
 * overlay window position inside the display and updates the layout only if the position changed.
 * Kind 1 moves mode 2 back to mode 1 and reapplies the button visual. Any other value delegates to
 * FloatingButtonService.handleClick.
 */
package R;

import android.view.WindowManager;

import com.fenvevia.monitor.FloatingButtonService;

/** Tarefas do bot\u00e3o flutuante, escolhidas por {@code kind}. */
public final class FloatingButtonTask implements Runnable {
    public final FloatingButtonService service;
    /** 0 = manter o bot\u00e3o dentro da tela, 1 = recolher o painel, outro = a\u00e7\u00e3o de clique. */
    public final int kind;

    public FloatingButtonTask(FloatingButtonService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // Prende a posicao aos limites da tela.
                FloatingButtonService s = service;
                int width = s.buttonView.getWidth();
                int height = s.buttonView.getHeight();
                int widthPixels = s.getResources().getDisplayMetrics().widthPixels;
                int heightPixels = s.getResources().getDisplayMetrics().heightPixels;
                // Each coordinate is clamped into the range 0 to screen size minus button size.
                // For example, a display 1080 px wide, a button 120 px wide and x=1000 give
                // min(960, 1000)=960.
                int x = Math.max(0, Math.min(widthPixels - width, s.layoutParams.x));
                int y = Math.max(0, Math.min(heightPixels - height, s.layoutParams.y));
                WindowManager.LayoutParams lp = s.layoutParams;
                // The window manager is updated only when the clamp moved the button, so a
                // position already in range causes no layout call.
                if (x != lp.x || y != lp.y) {
                    lp.x = x;
                    lp.y = y;
                    try {
                        // updateViewLayout can throw, for example when the view is not attached to
                        // the window manager; the exception is ignored and the new position stays
                        // in layoutParams.
                        s.windowManager.updateViewLayout(s.buttonView, lp);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 1: {
                FloatingButtonService s = service;
                // Only mode 2 changes; any other mode is left as is and nothing is redrawn.
                if (s.mode == 2) {
                    s.mode = 1;
                    s.applyButtonVisual();
                }
                break;
            }
            default: {
                FloatingButtonService.handleClick(service);
                break;
            }
        }
    }
}
