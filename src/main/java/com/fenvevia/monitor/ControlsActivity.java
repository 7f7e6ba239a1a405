/*
 * Builds a full-screen vehicle control panel entirely in code, with no layout resource: a fixed
 * header row above a scroll view holding titled sections of buttons, sliders and seat cards. Each
 * control gets its own listener object, built with this activity, so the public fields
 * (vehicleController, dataReader, mainHandler, temperature, fanLevel and the stored views) are the
 * state those listeners share with the screen. Background work reaches the UI through
 * postStatusUpdate, which posts onto the main-looper handler. A refresh task is created at the end
 * of onCreate, posted in onResume and removed from the handler in onPause.
 */
package com.fenvevia.monitor;

import R.AcVentilationClickListener;
import R.AcTempDecreaseListener;
import R.AcTempIncreaseListener;
import R.FanSpeedDecreaseListener;
import R.FanSpeedIncreaseListener;
import R.FrontDefrostClickListener;
import R.RearDefrosterListener;
import R.InternalCirculationListener;
import R.ExternalCirculationClickListener;
import R.FaceModeClickListener;
import R.FacePedalClickListener;
import R.PedalModeClickListener;
import R.PedalDefrostClickListener;
import R.DefrostModeClickListener;
import R.LeftTurnSignalClickListener;
import R.HazardLightClickListener;
import R.RightTurnSignalClickListener;
import R.OpenAllWindowsListener;
import R.HazardBeepListener;
import R.DrlOnListener;
import R.DrlOffListener;
import R.RainAutoOnListener;
import R.RainAutoOffListener;
import R.PanelBrightnessListener;
import R.AirCleanQuickListener;
import R.AutoCleanOnListener;
import R.AutoCleanOffListener;
import R.UnlockAllListener;
import R.CloseWindowsListener;
import R.LockAllListener;
import R.OpenAdbListener;
import R.AutoStartListener;
import R.DisableApkDataListener;
import R.EnableApkDataListener;
import R.ToggleLogsListener;
import R.CheckUpdateListener;
import R.DisableDataControlListener;
import R.EnableDataControlListener;
import R.SeatOpenListener;
import R.StopAllWindowsListener;
import R.SeatStopListener;
import R.SeatCloseListener;
import R.StatusUpdateRunnable;
import R.ControlsRefreshTask;
import R.OpenSunroofListener;
import R.CloseSunroofListener;
import R.StopSunroofListener;
import R.ActivityClickListener;
import R.SunroofComfortListener;
import R.AcOnListener;
import R.BlindSeekListener;
import R.AcOffListener;
import R.MaxCoolListener;
import R.RecordingPrefs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvevia.monitor.vehicle.BydController;
import com.fenvevia.monitor.vehicle.BydDataReader;

public class ControlsActivity extends Activity {

    /**
     * Public so the listener classes, which receive this activity, can reach the controller; it is
     * created in onCreate before any view or listener exists.
     */
    public BydController vehicleController;
    public BydDataReader dataReader;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    public Handler mainHandler;
    /**
     * Stays null until the last step of onCreate; onResume posts it and onPause removes it, so it
     * must exist before the first onResume.
     */
    public ControlsRefreshTask refreshTask;

    // Dark theme palette
    public static final int BACKGROUND_COLOR = Color.parseColor("#0a0e17");
    private static final int SURFACE_COLOR = Color.parseColor("#111827");
    public static final int BORDER_COLOR = Color.parseColor("#1f2937");
    public static final int NEUTRAL_COLOR = Color.parseColor("#1a2433");
    public static final int BLUE_COLOR = Color.parseColor("#58a6ff");
    public static final int GREEN_COLOR = Color.parseColor("#3fb950");
    public static final int AMBER_COLOR = Color.parseColor("#d29922");
    private static final int PURPLE_COLOR = Color.parseColor("#bc8cff");
    private static final int LINK_COLOR = Color.parseColor("#58a6ff");
    public static final int CARD_COLOR = Color.parseColor("#0f1726");
    public static final int TEXT_COLOR = Color.parseColor("#e6edf3");
    public static final int MUTED_TEXT_COLOR = Color.parseColor("#8b949e");
    private static final int DIM_TEXT_COLOR = Color.parseColor("#484f58");
    public static final int RED_COLOR = Color.parseColor("#f85149");

    /**
     * Initial value shown in temperatureView; the view text is set from it only once here, so code
     * that changes this field must also set temperatureView's text for the change to appear.
     */
    public int temperature = 22;
    /**
     * Same rule as temperature: fanLevelView shows "Nível 3" at start and does not follow later
     * changes to this field unless its text is set again.
     */
    public int fanLevel = 3;
    public TextView temperatureView;
    public TextView fanLevelView;
    /**
     * These three are kept in fields, unlike the other buttons, so code outside onCreate can reach
     * the turn-signal and hazard buttons after the layout is built.
     */
    public Button leftIndicatorButton;
    public Button rightIndicatorButton;
    public Button hazardButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android throws if window features
        // are requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on while this screen is in front; the flag applies to this window
        // only.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Controller, reader and handler are built before the views, so every listener created
        // below is handed an activity whose shared fields are already set.
        vehicleController = new BydController(this);
        dataReader = new BydDataReader(this);
        mainHandler = new Handler(Looper.getMainLooper());

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(BACKGROUND_COLOR);
        // dp() converts using the current display density, so padding scales with the screen
        // instead of being raw pixels.
        rootLayout.setPadding(dp(16), dp(12), dp(16), dp(8));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, 0, 0, dp(16));
        TextView backButton = new TextView(this);
        backButton.setText("\u2190");
        backButton.setTextColor(TEXT_COLOR);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(dp(14), dp(8), dp(14), dp(8));
        backButton.setBackground(createRoundedBackground(CARD_COLOR, BORDER_COLOR, dp(10), dp(1)));
        backButton.setClickable(true);
        backButton.setFocusable(true);
        // The back control is a clickable TextView rather than a Button, so it uses the same
        // rounded card background as the rest of the UI.
        backButton.setOnClickListener(new ActivityClickListener(this, 0));
        headerRow.addView(backButton);
        TextView titleView = new TextView(this);
        titleView.setText("  Controles do Veículo");
        titleView.setTextColor(TEXT_COLOR);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 gives the title all width left over by the back button and badge,
        // which pushes the badge to the right edge.
        headerRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView statusBadge = new TextView(this);
        // The badge text and colour are fixed here; nothing in this class changes them afterwards.
        statusBadge.setText("\u25CF Online");
        statusBadge.setTextColor(GREEN_COLOR);
        statusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusBadge.setPadding(dp(10), dp(5), dp(10), dp(5));
        // Both colours are GREEN_COLOR's RGB (63, 185, 80) at alpha 40 for the fill and 80 for the
        // border, giving a translucent green pill.
        statusBadge.setBackground(createRoundedBackground(Color.argb(40, 63, 185, 80),
                Color.argb(80, 63, 185, 80), dp(12), dp(1)));
        headerRow.addView(statusBadge);
        rootLayout.addView(headerRow);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to the viewport height when the sections are shorter
        // than the screen.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // --- Janelas (Windows) ---
        contentLayout.addView(createSectionHeader("\uD83E\uDE9F Janelas"));
        LinearLayout windowRow = new LinearLayout(this);
        windowRow.setOrientation(LinearLayout.HORIZONTAL);
        windowRow.setGravity(Gravity.CENTER);
        addActionButton(windowRow, "\u25BC Abrir Todas", GREEN_COLOR, new OpenAllWindowsListener(this));
        addActionButton(windowRow, "\u25B2 Fechar Todas", RED_COLOR, new CloseWindowsListener(this));
        addActionButton(windowRow, "\u23F8 Parar Todas", AMBER_COLOR, new StopAllWindowsListener(this));
        contentLayout.addView(windowRow);

        // --- Individual windows ---
        GridLayout seatGrid = new GridLayout(this);
        // Four columns for four cards, so all the individual window cards sit in one row.
        seatGrid.setColumnCount(4);
        seatGrid.setUseDefaultMargins(true);
        // Each card's id is captured by the open, stop and close listeners built in
        // addSeatControlCard, so the id is what separates one card's actions from another's.
        addSeatControlCard(seatGrid, "DE (Mot.)", 1);
        addSeatControlCard(seatGrid, "DD (Pass.)", 2);
        addSeatControlCard(seatGrid, "TE", 3);
        addSeatControlCard(seatGrid, "TD", 4);
        contentLayout.addView(seatGrid);

        // --- Sunroof ---
        contentLayout.addView(createSectionHeader("\u2600\uFE0F Teto Solar"));
        LinearLayout roofRow = new LinearLayout(this);
        roofRow.setOrientation(LinearLayout.HORIZONTAL);
        roofRow.setGravity(Gravity.CENTER);
        addActionButton(roofRow, "\u25BC Abrir", GREEN_COLOR, new OpenSunroofListener(this));
        addActionButton(roofRow, "\u25B2 Fechar", RED_COLOR, new CloseSunroofListener(this));
        addActionButton(roofRow, "\u23F8 Parar", AMBER_COLOR, new StopSunroofListener(this));
        addActionButton(roofRow, "\uD83C\uDF2C Conforto", BLUE_COLOR, new SunroofComfortListener(this));
        contentLayout.addView(roofRow);

        // --- Curtain (Blind) ---
        LinearLayout blindSection = new LinearLayout(this);
        blindSection.setOrientation(LinearLayout.VERTICAL);
        blindSection.setPadding(dp(16), dp(16), dp(16), dp(8));
        TextView blindLabel = new TextView(this);
        blindLabel.setText("Persiana (Cortina)");
        blindLabel.setTextColor(MUTED_TEXT_COLOR);
        blindLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        blindLabel.setGravity(Gravity.CENTER);
        blindSection.addView(blindLabel);
        SeekBar blindSlider = new SeekBar(this);
        // Range 0 to 100 with the thumb starting in the middle; the listener is also given
        // blindLabel, so it can change the label text as the slider moves.
        blindSlider.setMax(100);
        blindSlider.setProgress(50);
        blindSlider.setPadding(0, dp(12), 0, dp(12));
        blindSlider.setOnSeekBarChangeListener(new BlindSeekListener(this, blindLabel));
        blindSection.addView(blindSlider);
        contentLayout.addView(blindSection);

        // --- Air Conditioning ---
        contentLayout.addView(createSectionHeader("\u2744\uFE0F Ar Condicionado"));
        LinearLayout acRow = new LinearLayout(this);
        acRow.setOrientation(LinearLayout.HORIZONTAL);
        acRow.setGravity(Gravity.CENTER);
        addActionButton(acRow, "\u2705 Ligar AC", GREEN_COLOR, new AcOnListener(this));
        addActionButton(acRow, "\u26D4 Desligar AC", RED_COLOR, new AcOffListener(this));
        addActionButton(acRow, "\uD83E\uDDCA Max Cool", BLUE_COLOR, new MaxCoolListener(this));
        addActionButton(acRow, "\uD83C\uDF00 Ventilação", NEUTRAL_COLOR, new AcVentilationClickListener(this));
        contentLayout.addView(acRow);

        // Temperature
        LinearLayout tempRow = new LinearLayout(this);
        tempRow.setOrientation(LinearLayout.HORIZONTAL);
        tempRow.setGravity(Gravity.CENTER_VERTICAL);
        tempRow.setPadding(0, dp(6), 0, dp(2));
        TextView tempLabel = new TextView(this);
        tempLabel.setText("   \uD83C\uDF21 Temperatura: ");
        tempLabel.setTextColor(MUTED_TEXT_COLOR);
        tempLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tempRow.addView(tempLabel);
        // addWideButton adds the button with default params (wrap content, no weight), so the
        // value TextView between the minus and plus buttons keeps only its own width.
        addWideButton(tempRow, "\u2212", RED_COLOR, new AcTempDecreaseListener(this));
        temperatureView = new TextView(this);
        // Shows 22°C from the initial field value.
        temperatureView.setText(temperature + "\u00B0C");
        temperatureView.setTextColor(TEXT_COLOR);
        temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        temperatureView.setGravity(Gravity.CENTER);
        temperatureView.setPadding(dp(16), 0, dp(16), 0);
        tempRow.addView(temperatureView);
        addWideButton(tempRow, "+", GREEN_COLOR, new AcTempIncreaseListener(this));
        contentLayout.addView(tempRow);

        // Fan speed
        LinearLayout fanRow = new LinearLayout(this);
        fanRow.setOrientation(LinearLayout.HORIZONTAL);
        fanRow.setGravity(Gravity.CENTER_VERTICAL);
        fanRow.setPadding(0, dp(4), 0, dp(2));
        TextView fanLabel = new TextView(this);
        fanLabel.setText("   \uD83D\uDCA8 Ventilação:    ");
        fanLabel.setTextColor(MUTED_TEXT_COLOR);
        fanLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        fanRow.addView(fanLabel);
        addWideButton(fanRow, "\u2212", RED_COLOR, new FanSpeedDecreaseListener(this));
        fanLevelView = new TextView(this);
        // Shows "Nível 3" from the initial fanLevel.
        fanLevelView.setText("Nível " + fanLevel);
        fanLevelView.setTextColor(TEXT_COLOR);
        fanLevelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        fanLevelView.setGravity(Gravity.CENTER);
        fanLevelView.setPadding(dp(10), 0, dp(10), 0);
        fanRow.addView(fanLevelView);
        addWideButton(fanRow, "+", GREEN_COLOR, new FanSpeedIncreaseListener(this));
        contentLayout.addView(fanRow);

        // Defrost & recirculation
        LinearLayout defrostRow = new LinearLayout(this);
        defrostRow.setOrientation(LinearLayout.HORIZONTAL);
        defrostRow.setGravity(Gravity.CENTER);
        defrostRow.setPadding(0, dp(4), 0, dp(2));
        addActionButton(defrostRow, "\uD83D\uDD25 Desemb. Frontal", AMBER_COLOR, new FrontDefrostClickListener(this));
        addActionButton(defrostRow, "\uD83D\uDD25 Desemb. Traseiro", AMBER_COLOR, new RearDefrosterListener(this));
        addActionButton(defrostRow, "\uD83D\uDD04 Circulação Int.", NEUTRAL_COLOR, new InternalCirculationListener(this));
        addActionButton(defrostRow, "\uD83C\uDF2C Circulação Ext.", NEUTRAL_COLOR, new ExternalCirculationClickListener(this));
        contentLayout.addView(defrostRow);

        // Wind mode
        contentLayout.addView(createSectionHeader("\uD83C\uDF00 Modo do Vento"));
        LinearLayout windRow = new LinearLayout(this);
        windRow.setOrientation(LinearLayout.HORIZONTAL);
        windRow.setGravity(Gravity.CENTER);
        addActionButton(windRow, "\uD83D\uDE0A Rosto", NEUTRAL_COLOR, new FaceModeClickListener(this));
        addActionButton(windRow, "\uD83D\uDE0A\uD83E\uDDB6 Rosto+Pé", NEUTRAL_COLOR, new FacePedalClickListener(this));
        addActionButton(windRow, "\uD83E\uDDB6 Pé", NEUTRAL_COLOR, new PedalModeClickListener(this));
        addActionButton(windRow, "\uD83E\uDDB6❄ Pé+Desemb", NEUTRAL_COLOR, new PedalDefrostClickListener(this));
        addActionButton(windRow, "❄ Desemb.", NEUTRAL_COLOR, new DefrostModeClickListener(this));
        contentLayout.addView(windRow);

        // --- Indicators ---
        contentLayout.addView(createSectionHeader("\uD83D\uDCA1 Luzes"));
        LinearLayout indicRow = new LinearLayout(this);
        indicRow.setOrientation(LinearLayout.HORIZONTAL);
        indicRow.setGravity(Gravity.CENTER);
        // The params are set on the row itself, and the later addView without params picks them
        // up, giving full width with 4dp above and below.
        LinearLayout.LayoutParams indicParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicParams.setMargins(0, dp(4), 0, dp(4));
        indicRow.setLayoutParams(indicParams);
        leftIndicatorButton = new Button(this);
        // styleButton gives each of the three buttons width 0 and weight 1, so they split the row
        // into equal thirds.
        styleButton(leftIndicatorButton, "\u2B05\uFE0F Seta Esq.", new LeftTurnSignalClickListener(this));
        indicRow.addView(leftIndicatorButton);
        hazardButton = new Button(this);
        styleButton(hazardButton, "\u26A0\uFE0F ALERTA", new HazardLightClickListener(this));
        indicRow.addView(hazardButton);
        rightIndicatorButton = new Button(this);
        styleButton(rightIndicatorButton, "Seta Dir. \u27A1\uFE0F", new RightTurnSignalClickListener(this));
        indicRow.addView(rightIndicatorButton);
        contentLayout.addView(indicRow);

        LinearLayout hazardBeepRow = new LinearLayout(this);
        hazardBeepRow.setOrientation(LinearLayout.HORIZONTAL);
        hazardBeepRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hbParams.setMargins(0, dp(4), 0, dp(4));
        hazardBeepRow.setLayoutParams(hbParams);
        Button hazardBeepButton = new Button(this);
        // The button is passed into its own listener, which lets that listener act on the button
        // it is attached to.
        styleButton(hazardBeepButton, "\uD83D\uDEA8 ALERTA + BIPE", new HazardBeepListener(this, hazardBeepButton));
        hazardBeepRow.addView(hazardBeepButton);
        contentLayout.addView(hazardBeepRow);

        // --- DRL + Rain ---
        LinearLayout drlRow = new LinearLayout(this);
        drlRow.setOrientation(LinearLayout.HORIZONTAL);
        drlRow.setGravity(Gravity.CENTER);
        addActionButton(drlRow, "\u2600\uFE0F DRL Ligar", GREEN_COLOR, new DrlOnListener(this));
        addActionButton(drlRow, "\uD83C\uDF11 DRL Desligar", RED_COLOR, new DrlOffListener(this));
        addActionButton(drlRow, "\uD83C\uDF27 Chuva Auto On", BLUE_COLOR, new RainAutoOnListener(this));
        addActionButton(drlRow, "\uD83C\uDF27 Chuva Auto Off", NEUTRAL_COLOR, new RainAutoOffListener(this));
        contentLayout.addView(drlRow);

        // --- Panel Brightness ---
        contentLayout.addView(createSectionHeader("\uD83D\uDD06 Brilho do Painel"));
        LinearLayout brightRow = new LinearLayout(this);
        brightRow.setOrientation(LinearLayout.HORIZONTAL);
        brightRow.setGravity(Gravity.CENTER_VERTICAL);
        brightRow.setPadding(dp(8), dp(4), dp(8), dp(4));
        final SeekBar brightnessSlider = new SeekBar(this);
        // Max 21 gives 22 positions (0 to 21); progress starts at 10 while the value label starts
        // at "11", so the text reads one more than the raw progress.
        brightnessSlider.setMax(21);
        brightnessSlider.setProgress(10);
        // Width 0 with weight 1 makes the slider fill the space between the dark and bright icons.
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sliderParams.setMargins(dp(8), 0, dp(8), 0);
        final TextView brightnessValue = new TextView(this);
        brightnessValue.setText("11");
        brightnessValue.setTextColor(TEXT_COLOR);
        brightnessValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        brightnessValue.setPadding(dp(8), 0, dp(8), 0);
        // The listener gets brightnessValue, so label updates after the first move come from the
        // listener, not from this method.
        brightnessSlider.setOnSeekBarChangeListener(new PanelBrightnessListener(this, brightnessValue));
        TextView dimSun = new TextView(this);
        dimSun.setText("\uD83C\uDF11");
        dimSun.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        brightRow.addView(dimSun);
        // Added with sliderParams so the weight and the 8dp side margins apply to the slider only.
        brightRow.addView(brightnessSlider, sliderParams);
        TextView brightSun = new TextView(this);
        brightSun.setText("\u2600\uFE0F");
        brightSun.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        brightRow.addView(brightSun);
        brightRow.addView(brightnessValue);
        contentLayout.addView(brightRow);

        // --- Air Cleaning ---
        contentLayout.addView(createSectionHeader("\uD83E\uDEE7 Limpeza do Ar"));
        LinearLayout airRow = new LinearLayout(this);
        airRow.setOrientation(LinearLayout.HORIZONTAL);
        airRow.setGravity(Gravity.CENTER);
        addActionButton(airRow, "\uD83E\uDDF9 Limpeza Rápida", BLUE_COLOR, new AirCleanQuickListener(this));
        addActionButton(airRow, "\uD83D\uDD04 Auto Clean On", GREEN_COLOR, new AutoCleanOnListener(this));
        addActionButton(airRow, "\u23F9 Auto Clean Off", RED_COLOR, new AutoCleanOffListener(this));
        contentLayout.addView(airRow);

        // --- Door Lock ---
        contentLayout.addView(createSectionHeader("\uD83D\uDD12 Travas"));
        LinearLayout doorRow = new LinearLayout(this);
        doorRow.setOrientation(LinearLayout.HORIZONTAL);
        doorRow.setGravity(Gravity.CENTER);
        addActionButton(doorRow, "\uD83D\uDD13 Destrancar", GREEN_COLOR, new UnlockAllListener(this));
        addActionButton(doorRow, "\uD83D\uDD12 Trancar", RED_COLOR, new LockAllListener(this));
        contentLayout.addView(doorRow);

        // --- ADB Control ---
        contentLayout.addView(createSectionHeader("\uD83D\uDEE0 ferramentas do sistema"));
        LinearLayout adbRow = new LinearLayout(this);
        adbRow.setOrientation(LinearLayout.HORIZONTAL);
        addActionButton(adbRow, "\uD83D\uDD0C ABRIR ADB", BLUE_COLOR, new OpenAdbListener(this));
        addActionButton(adbRow, "\uD83D\uDE80 AUTO-INICIAR", GREEN_COLOR, new AutoStartListener(this));
        contentLayout.addView(adbRow);

        // --- Data / Apps Control ---
        LinearLayout dataRow = new LinearLayout(this);
        dataRow.setOrientation(LinearLayout.HORIZONTAL);
        addActionButton(dataRow, "\uD83D\uDEAB DESATIVAR APK DADOS", RED_COLOR, new DisableApkDataListener(this));
        addActionButton(dataRow, "\u2705 ATIVAR APK DADOS", GREEN_COLOR, new EnableApkDataListener(this));
        contentLayout.addView(dataRow);

        // --- Logs Toggle ---
        final RecordingPrefs prefs = new RecordingPrefs(this);
        // If "file_log_enabled" has never been written the default is true, so a fresh install
        // shows the amber "LOGS: LIGADOS" button.
        boolean logsOn = prefs.prefs.getBoolean("file_log_enabled", true);
        LinearLayout logsRow = new LinearLayout(this);
        logsRow.setOrientation(LinearLayout.HORIZONTAL);
        // Label and colour are chosen once from the stored value; the listener is given the same
        // starting state and the prefs object so it can flip it.
        String logsLabel = logsOn ? "\uD83D\uDCCB LOGS: LIGADOS" : "\uD83D\uDCCB LOGS: DESLIGADOS";
        int logsColor = logsOn ? AMBER_COLOR : NEUTRAL_COLOR;
        addActionButton(logsRow, logsLabel, logsColor, new ToggleLogsListener(this, logsOn, prefs));
        contentLayout.addView(logsRow);

        // --- Update Check ---
        LinearLayout updRow = new LinearLayout(this);
        updRow.setOrientation(LinearLayout.HORIZONTAL);
        addActionButton(updRow, "\uD83D\uDD04 BUSCAR ATUALIZAÇÃO", BLUE_COLOR, new CheckUpdateListener(this));
        contentLayout.addView(updRow);

        // --- Data Control ---
        LinearLayout webRow = new LinearLayout(this);
        webRow.setOrientation(LinearLayout.HORIZONTAL);
        addActionButton(webRow, "\uD83D\uDEAB DESAB. CONTROLE DADOS", RED_COLOR, new DisableDataControlListener(this));
        addActionButton(webRow, "\u2705 ATIVAR CONTROLE DADOS", GREEN_COLOR, new EnableDataControlListener(this));
        contentLayout.addView(webRow);

        // A ScrollView accepts only one direct child, so every section goes into contentLayout and
        // that single layout is added.
        scrollView.addView(contentLayout);
        // Height 0 with weight 1 lets the scroll view take all the height below the header row, so
        // the header never scrolls away.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(rootLayout);

        // Built last, after every view exists, because onResume posts it straight away once
        // onCreate returns.
        refreshTask = new ControlsRefreshTask(4, this);
    }

    /**
     * Hands a label and success flag from any thread to a StatusUpdateRunnable on the UI thread;
     * the activity's mainHandler must already be set, which holds only after onCreate has run.
     */
    public static void postStatusUpdate(ControlsActivity activity, String label, boolean ok) {
        activity.mainHandler.post(new StatusUpdateRunnable(activity, label, ok));
    }

    /**
     * Builds a filled rounded rectangle; the radius and stroke width are pixel values, so callers
     * pass them through dp().
     */
    public static GradientDrawable createRoundedBackground(int color, int borderColor, int cornerRadius, int borderWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        // The stroke is skipped when the width is 0 or the colour is 0 (fully transparent),
        // leaving only the fill; every caller in this class passes dp(1) and a non-zero border.
        if (borderWidth > 0 && borderColor != 0) {
            drawable.setStroke(borderWidth, borderColor);
        }
        return drawable;
    }

    /**
     * Replaces the alpha byte and keeps the RGB. Example: GREEN_COLOR 0xFF3FB950 with alpha 30
     * (0x1E) gives 0x1E3FB950, and with alpha 100 (0x64) gives 0x643FB950. Alpha must be 0 to 255;
     * the shift leaves no room for larger values.
     */
    public static int withAlpha(int color, int alpha) {
        // Masking with 0x00FFFFFF drops the colour's original alpha first, so the result does not
        // depend on how opaque the input colour was.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Used for most actions: a bold clickable TextView tinted from one accent colour, with a
     * 30-alpha fill and a 100-alpha border. Width 0 and weight 1 make all buttons in one row share
     * its width equally; a five-button row gives each a fifth, minus the 4dp margins.
     */
    public final void addActionButton(LinearLayout parent, String label, int borderColor, View.OnClickListener clickListener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(11), dp(12), dp(11));
        // setAllCaps(false) keeps labels in mixed case; createSectionHeader does the opposite for
        // headers.
        button.setAllCaps(false);
        button.setBackground(createRoundedBackground(withAlpha(borderColor, 30),
                withAlpha(borderColor, 100), dp(10), dp(1)));
        button.setClickable(true);
        button.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        button.setOnClickListener(clickListener);
        parent.addView(button, params);
    }

    /**
     * Same tinting as addActionButton, but it wraps its content with 2dp margins and no weight, so
     * the three arrow buttons in a seat card stay compact and centred.
     */
    public final void addSmallButton(LinearLayout parent, String label, int borderColor, View.OnClickListener clickListener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(6), dp(10), dp(6));
        button.setBackground(createRoundedBackground(withAlpha(borderColor, 30),
                withAlpha(borderColor, 100), dp(8), dp(1)));
        button.setClickable(true);
        button.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        button.setOnClickListener(clickListener);
        parent.addView(button, params);
    }

    /**
     * Larger text and 20dp side padding with no layout params, so the parent row's defaults (wrap
     * content) apply; used for the plus and minus steppers.
     */
    public final void addWideButton(LinearLayout parent, String label, int borderColor, View.OnClickListener clickListener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(20), dp(8), dp(20), dp(8));
        button.setBackground(createRoundedBackground(withAlpha(borderColor, 30),
                withAlpha(borderColor, 100), dp(8), dp(1)));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(clickListener);
        parent.addView(button);
    }

    /**
     * Builds one card per window with a title and three small buttons, each listener bound to
     * seatId. Width 0 with a column weight of 1 makes GridLayout split the row evenly across the
     * four cards instead of sizing each to its content.
     */
    public final void addSeatControlCard(GridLayout parent, String title, final int seatId) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createRoundedBackground(CARD_COLOR, BORDER_COLOR, dp(10), dp(1)));
        card.setPadding(dp(8), dp(10), dp(8), dp(10));
        card.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams cardParams = new GridLayout.LayoutParams();
        cardParams.width = 0;
        // UNDEFINED lets GridLayout place the card in the next free cell; the weight of 1 spreads
        // any spare width.
        cardParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
        cardParams.setMargins(dp(4), dp(4), dp(4), dp(4));

        TextView seatTitle = new TextView(this);
        seatTitle.setText(title);
        seatTitle.setTextColor(MUTED_TEXT_COLOR);
        seatTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        seatTitle.setLetterSpacing(0.05f);
        seatTitle.setGravity(Gravity.CENTER);
        seatTitle.setPadding(0, 0, 0, dp(6));
        card.addView(seatTitle);

        LinearLayout seatButtons = new LinearLayout(this);
        seatButtons.setOrientation(LinearLayout.HORIZONTAL);
        seatButtons.setGravity(Gravity.CENTER);
        addSmallButton(seatButtons, "\u25BC", GREEN_COLOR, new SeatOpenListener(this, seatId));
        addSmallButton(seatButtons, "\u23F8", AMBER_COLOR, new SeatStopListener(this, seatId));
        addSmallButton(seatButtons, "\u25B2", RED_COLOR, new SeatCloseListener(this, seatId));
        card.addView(seatButtons);
        parent.addView(card, cardParams);
    }

    /**
     * Converts dp to pixels for the current screen and truncates toward zero. Example at density
     * 1.5: dp(11) is 16.5, giving 16, and dp(1) is 1.5, giving 1.
     */
    public final int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Headers are shown in capitals through setAllCaps, with wide letter spacing and 20dp of space
     * above to separate sections.
     */
    public final TextView createSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(MUTED_TEXT_COLOR);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        header.setLetterSpacing(0.15f);
        header.setAllCaps(true);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp(4), dp(20), 0, dp(8));
        return header;
    }

    /**
     * Styles a real Button in the neutral card colours rather than a tinted accent. The layout
     * params go on the button itself, so a plain parent.addView(button) gives it width 0, weight
     * 1, 4dp margins and at least 50dp of height.
     */
    public final void styleButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setBackground(createRoundedBackground(CARD_COLOR, BORDER_COLOR, dp(8), dp(1)));
        button.setPadding(dp(8), dp(10), dp(8), dp(10));
        button.setAllCaps(false);
        button.setMinimumHeight(dp(50));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending run of refreshTask from the main handler, so it does not run while
        // the screen is paused; only posts of this same object are removed.
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts refreshTask once on each resume; onPause removes it again, so the post and remove
        // calls stay paired over the activity's lifecycle.
        mainHandler.post(refreshTask);
    }
}
