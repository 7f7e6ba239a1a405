package com.fenvevia.monitor;

import R.ActionClickListener;
import R.ExternalStorageClickListener;
import R.InternalStorageListener;
import R.PlaybackOpenListener;
import R.RecordToggleListener;
import R.RecordingCloseListener;
import R.RecordingPathDialogListener;
import R.RecordingPrefs;
import R.ResolutionClickListener;
import R.RetentionSetting;
import R.RetentionSeekBarListener;
import R.SegmentMinClickListener;
import R.SensitivityClickListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** The recording settings screen: start/stop, resolution, sentry sensitivity, segment, bitrate, storage, retention. */
public class RecordingActivity extends Activity {
    // resolution_mode as RecordingService.RESOLUTIONS sizes the grid: 2 640x360, 0 1280x720, 1 1920x1080
    static final int[] RESOLUTIONS = {2, 0, 1};
    static final String[] RESOLUTION_NAMES = {"360p", "720p", "1080p"};
    static final String[] SENSITIVITY_NAMES = {"Baixa", "Média", "Alta", "Máxima"};
    static final int[] SEGMENT_MINUTES = {1, 3, 5, 10};
    static final int[] BITRATES = {4, 8, 12, 16};

    public RecordingPrefs settings;
    public Handler handler;
    public Button recordButton;
    public TextView statusText;
    public TextView pathText;
    public Button[] resolutionButtons = new Button[RESOLUTIONS.length];
    public Button[] sensitivityButtons = new Button[SENSITIVITY_NAMES.length];
    public Button[] segmentButtons = new Button[SEGMENT_MINUTES.length];
    public Button[] bitrateButtons = new Button[BITRATES.length];
    public Button internalButton;
    public Button externalButton;
    public SeekBar maxGbBar;
    public SeekBar maxDaysBar;

    /** The service's last status text (its notification's). */
    public String serviceStatus;

    /** RecordingService's status broadcast: the service started, stopped or changed state. */
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceStatus = intent.getStringExtra("status");
            updateSelectionState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new RecordingPrefs(this);
        handler = new Handler(Looper.getMainLooper());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(16));

        LinearLayout top = new LinearLayout(this);
        TextView title = text(top, "📹 Gravação", ControlsActivity.TEXT_COLOR);
        title.setTextSize(20);
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        button(top, "✕", new RecordingCloseListener(this));
        root.addView(top);
        statusText = text(root, "", ControlsActivity.MUTED_TEXT_COLOR);
        recordButton = button(root, "", new RecordToggleListener(this));

        LinearLayout row = section(root, "Resolução");
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            resolutionButtons[i] = button(row, RESOLUTION_NAMES[i], new ResolutionClickListener(this, RESOLUTIONS[i]));
        }
        row = section(root, "Sensibilidade do sentinela");
        for (int i = 0; i < SENSITIVITY_NAMES.length; i++) {
            sensitivityButtons[i] = button(row, SENSITIVITY_NAMES[i], new SensitivityClickListener(this, i));
        }
        row = section(root, "Duração do segmento");
        for (int i = 0; i < SEGMENT_MINUTES.length; i++) {
            segmentButtons[i] = button(row, SEGMENT_MINUTES[i] + " min", new SegmentMinClickListener(this, SEGMENT_MINUTES[i]));
        }
        row = section(root, "Taxa de bits");
        for (int i = 0; i < BITRATES.length; i++) {
            bitrateButtons[i] = button(row, BITRATES[i] + " Mbps", new ActionClickListener(this, BITRATES[i], 3));
        }
        row = section(root, "Armazenamento");
        internalButton = button(row, "Interno", new InternalStorageListener(this));
        externalButton = button(row, "Cartão SD", new ExternalStorageClickListener(this));
        pathText = button(root, "", new RecordingPathDialogListener(this));

        section(root, "Retenção");
        maxGbBar = retentionBar(root, "Espaço máximo", " GB", 64, settings.prefs.getInt("max_gb", 8), 0);
        maxDaysBar = retentionBar(root, "Dias máximos", " dias", 30, settings.prefs.getInt("max_days", 7), 1);
        button(root, "▶ Reprodução", new PlaybackOpenListener(this));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ControlsActivity.BACKGROUND_COLOR);
        scroll.addView(root);
        setContentView(scroll);
        updateSelectionState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(statusReceiver, new IntentFilter(RecordingService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        updateSelectionState();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    /** Highlights each group's stored choice (defaults as their readers take them) and the record button from the service. */
    public void updateSelectionState() {
        boolean running = RecordingService.isServiceRunning();
        recordButton.setText(running ? "⏹ Parar gravação" : "⏺ Iniciar gravação");
        recordButton.setBackgroundColor(running ? ControlsActivity.RED_COLOR : ControlsActivity.GREEN_COLOR);
        statusText.setText(!running ? "Serviço de gravação parado"
                : "Serviço de gravação ativo" + (serviceStatus != null ? ": " + serviceStatus : ""));
        int resolution = settings.prefs.getInt("resolution_mode", 0);
        for (int i = 0; i < RESOLUTIONS.length; i++) highlight(resolutionButtons[i], RESOLUTIONS[i] == resolution);
        int sensitivity = settings.prefs.getInt("sentry_sensitivity", 1);
        for (int i = 0; i < sensitivityButtons.length; i++) highlight(sensitivityButtons[i], i == sensitivity);
        for (int i = 0; i < SEGMENT_MINUTES.length; i++) highlight(segmentButtons[i], SEGMENT_MINUTES[i] == settings.getSegmentMinutes());
        int bitrate = settings.prefs.getInt("drive_bitrate_mbps", 8);
        for (int i = 0; i < BITRATES.length; i++) highlight(bitrateButtons[i], BITRATES[i] == bitrate);
        highlight(internalButton, !settings.isUseExternal());
        highlight(externalButton, settings.isUseExternal());
        pathText.setText("📂 " + settings.getStoragePath());
    }

    public void notifyCloudConfigChanged() {
        CloudMonitorService.notifyDriveConfigChanged(this);
    }

    /** A caption, then a bar of values 1..max (progress 0..max-1) whose label the listener keeps. */
    SeekBar retentionBar(LinearLayout parent, String caption, String suffix, int max, int value, int mode) {
        LinearLayout row = new LinearLayout(this);
        text(row, caption + ": ", ControlsActivity.TEXT_COLOR);
        TextView label = text(row, "", ControlsActivity.BLUE_COLOR);
        parent.addView(row);
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - 1);
        bar.setOnSeekBarChangeListener(new RetentionSeekBarListener(label, suffix, new RetentionSetting(this, mode)));
        bar.setProgress(value - 1);
        label.setText(value + suffix);
        parent.addView(bar);
        return bar;
    }

    LinearLayout section(LinearLayout parent, String caption) {
        TextView t = text(parent, caption, ControlsActivity.MUTED_TEXT_COLOR);
        t.setPadding(0, dp(12), 0, dp(4));
        LinearLayout row = new LinearLayout(this);
        parent.addView(row);
        return row;
    }

    TextView text(LinearLayout parent, String s, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        parent.addView(t);
        return t;
    }

    Button button(LinearLayout parent, String s, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(ControlsActivity.TEXT_COLOR);
        b.setBackgroundColor(ControlsActivity.CARD_COLOR);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(6), dp(6));
        parent.addView(b, lp);
        return b;
    }

    void highlight(Button b, boolean on) {
        b.setBackgroundColor(on ? ControlsActivity.BLUE_COLOR : ControlsActivity.CARD_COLOR);
    }

    public int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
