package com.fenvevia.monitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import R.AppLog;
import R.DragTouchListener;
import R.FloatingButtonTask;
import R.RecordingPrefs;
import R.ToggleClickListener;

/**
 * Botão flutuante sobre as outras telas (permissão de sobreposição): mostra se a gravação roda;
 * um toque abre o painel com os interruptores de sentry e de gravação, outro o fecha.
 */
public class FloatingButtonService extends Service {
    /** Quanto o painel aberto espera antes de recolher sozinho. */
    public static final long PANEL_TIMEOUT_MS = 5000;

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /** The overlay window: the button, with the panel below it while mode is 2. */
    public LinearLayout buttonView;
    public TextView faceView;
    public LinearLayout panelView;
    public TextView sentryToggle;
    public TextView recordToggle;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Long press: opens the app. */
    public final Runnable longPressRunnable = () -> startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    public final FloatingButtonTask collapseTask = new FloatingButtonTask(this, 1);
    /** 1 = só o botão, 2 = painel aberto. */
    public int mode = 1;
    public RecordingPrefs recordingPrefs;
    /** Read by refreshState: the recording service runs, drive recording and sentry are switched on. */
    public boolean recording;
    public boolean recordingEnabled;
    public boolean sentryEnabled;

    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refreshState();
            applyButtonVisual();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        recordingPrefs = new RecordingPrefs(this);
        windowManager = getSystemService(WindowManager.class);
        buttonView = new LinearLayout(this);
        buttonView.setOrientation(LinearLayout.VERTICAL);
        faceView = label(16);
        faceView.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        buttonView.addView(faceView);
        panelView = new LinearLayout(this);
        panelView.setOrientation(LinearLayout.VERTICAL);
        sentryToggle = label(14);
        sentryToggle.setOnClickListener(new ToggleClickListener(this, 0));
        recordToggle = label(14);
        recordToggle.setOnClickListener(new ToggleClickListener(this, 1));
        for (TextView t : new TextView[]{sentryToggle, recordToggle}) {
            t.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dpToPx(6);
            panelView.addView(t, lp);
        }
        buttonView.addView(panelView);
        buttonView.setOnTouchListener(new DragTouchListener(this, new FloatingButtonTask(this, 2)));

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // Where DragTouchListener saved it last.
        SharedPreferences pos = getSharedPreferences("floating_button", Context.MODE_PRIVATE);
        layoutParams.x = pos.getInt("x", 0);
        layoutParams.y = pos.getInt("y", dpToPx(100));
        refreshState();
        applyButtonVisual();
        try {
            windowManager.addView(buttonView, layoutParams);
        } catch (RuntimeException noOverlayPermission) {
            AppLog.log("Botão flutuante sem permissão de sobreposição: " + noOverlayPermission);
            stopSelf();
            return;
        }
        registerReceiver(statusReceiver, new IntentFilter(RecordingService.ACTION_STATUS), RECEIVER_NOT_EXPORTED);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the button is measured against the new screen size.
        handler.post(new FloatingButtonTask(this, 0));
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Not added (no overlay permission): neither the window nor the receiver is there.
        if (buttonView.getParent() != null) {
            unregisterReceiver(statusReceiver);
            windowManager.removeView(buttonView);
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** Lê o estado que o botão mostra: o serviço de gravação e os interruptores gravados. */
    public void refreshState() {
        recording = RecordingService.isServiceRunning();
        recordingEnabled = recordingPrefs.prefs.getBoolean("recording_enabled", false);
        sentryEnabled = recordingPrefs.isSentryEnabled();
    }

    /** Aparência do botão para o modo e o estado: vermelho gravando, borda azul com sentry; o painel só no modo 2. */
    public void applyButtonVisual() {
        faceView.setText(recording ? "⏺ Gravando" : "⏹ Parado");
        faceView.setBackground(rounded(recording ? ControlsActivity.RED_COLOR : ControlsActivity.CARD_COLOR,
                sentryEnabled ? ControlsActivity.BLUE_COLOR : ControlsActivity.BORDER_COLOR));
        sentryToggle.setText("🛡 Sentry: " + (sentryEnabled ? "ligado" : "desligado"));
        sentryToggle.setBackground(rounded(sentryEnabled ? ControlsActivity.GREEN_COLOR : ControlsActivity.NEUTRAL_COLOR,
                ControlsActivity.BORDER_COLOR));
        recordToggle.setText("🎥 Gravação: " + (recordingEnabled ? "ligada" : "desligada"));
        recordToggle.setBackground(rounded(recordingEnabled ? ControlsActivity.GREEN_COLOR : ControlsActivity.NEUTRAL_COLOR,
                ControlsActivity.BORDER_COLOR));
        panelView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    }

    /** Um toque: abre o painel (que recolhe sozinho após PANEL_TIMEOUT_MS) ou o fecha. */
    public static void handleClick(FloatingButtonService service) {
        service.handler.removeCallbacks(service.collapseTask);
        if (service.mode == 2) {
            service.mode = 1;
        } else {
            service.mode = 2;
            service.refreshState();
            service.handler.postDelayed(service.collapseTask, PANEL_TIMEOUT_MS);
        }
        service.applyButtonVisual();
    }

    TextView label(int sp) {
        TextView t = new TextView(this);
        t.setTextColor(ControlsActivity.TEXT_COLOR);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    GradientDrawable rounded(int fill, int border) {
        return ControlsActivity.createRoundedBackground(fill, border, dpToPx(12), dpToPx(2));
    }
}
