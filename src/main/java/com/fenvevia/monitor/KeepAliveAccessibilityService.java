package com.fenvevia.monitor;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import R.AppLog;
import R.ErrorLogger;
import R.RecordingPrefs;

/**
 * Serviço de acessibilidade que só mantém o app vivo: o sistema o religa sempre que o processo
 * volta, e cada ligação (como cada broadcast do KeepAliveReceiver) traz o monitor de volta.
 */
public class KeepAliveAccessibilityService extends AccessibilityService {

    @Override protected void onServiceConnected() {
        keepAlive();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override public void onInterrupt() {
    }

    /** Inicia o CloudMonitorService se parado, e o RecordingService quando recording_enabled pede a gravação. */
    public static void keepAlive() {
        try {
            // Callers hold no Context (a receiver, the restart job): the app's own is taken from
            // the running process, as AppLog does.
            Context ctx = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (CloudMonitorService.instance == null) {
                ctx.startForegroundService(new Intent(ctx, CloudMonitorService.class));
                AppLog.log("KeepAlive: monitor na nuvem reiniciado");
            }
            if (new RecordingPrefs(ctx).prefs.getBoolean("recording_enabled", false) && !RecordingService.isServiceRunning()) {
                ctx.startForegroundService(new Intent(ctx, RecordingService.class).setAction(RecordingService.ACTION_START));
                AppLog.log("KeepAlive: gravação reiniciada");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            ErrorLogger.log(e, new StringBuilder("KeepAlive: "));
        }
    }
}
