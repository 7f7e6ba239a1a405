/*
 * Builds a plain-text diagnostics report and shows it. A kind-0 instance runs on a worker thread
 * and appends several sections to the activity's shared report builder: device info, which car
 * device classes answer, live readings, battery-capacity diagnostics, recording settings and
 * storage space. Between sections it posts progress ticks to the main thread. When done it posts a
 * kind-1 instance, which hides the progress bar, shows the report and re-enables the buttons.
 * Because the kind-1 task is posted only after the last append, the main thread reads the report
 * only once the worker has finished writing.
 */
package R;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.fenvevia.monitor.DiagnosticsActivity;
import com.fenvevia.monitor.vehicle.BatteryCapacityResolver;
import com.fenvevia.monitor.vehicle.BydDataReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** The diagnostics scan: 0 builds the report on the worker thread, 1 shows it on the main thread. */
public final class DiagnosticsScanTask implements Runnable {
    /**
     * Owns the report builder, progress bar, report view and buttons that both kinds use.
     */
    public final DiagnosticsActivity activity;
    /**
     * 0 gathers on the calling thread, 1 updates the views; any value other than 1 takes the
     * gathering path.
     */
    public final int kind;

    /** The device classes BydController looks up; doorlock answers under either spelling. */
    static final String[] DEVICES = {
        "bodywork.BYDAutoBodyworkDevice", "ac.BYDAutoAcDevice", "light.BYDAutoLightDevice",
        "instrument.BYDAutoInstrumentDevice", "panorama.BYDAutoPanoramaDevice",
        "doorlock.BYDAutoDoorLockDevice|doorlock.BYDAutoDoorlockDevice", "seat.BYDAutoSeatDevice",
        "steering.BYDAutoSteeringDevice", "setting.BYDAutoSettingDevice", "engine.BYDAutoEngineDevice",
        "ota.BYDAutoOtaDevice", "special.BYDAutoSpecialDevice"};

    public DiagnosticsScanTask(DiagnosticsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Must run on the main thread, since it touches views; run only posts it through
        // runOnUiThread.
        if (kind == 1) {
            activity.progressBar.setVisibility(View.GONE);
            activity.reportView.setText(activity.report);
            activity.scanButton.setText("\uD83D\uDD0D Escanear");
            activity.scanButton.setEnabled(true);
            activity.saveButton.setEnabled(true);
            activity.copyButton.setEnabled(true);
            return;
        }
        // Appended in place, never cleared here, so the screen must supply an empty builder for
        // each scan.
        StringBuilder r = activity.report;
        Context ctx = activity.getApplicationContext();
        try {
            r.append("=== Diagnóstico ===\n")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append(") ").append(Build.MODEL).append('\n');
            progress(10);

            r.append("\n--- Dispositivos do carro ---\n");
            for (String names : DEVICES) {
                boolean answers = false;
                // Each entry holds one or two '|'-separated names; the device counts as answering
                // if any name returns a non-null instance.
                for (String name : names.split("\\|")) {
                    // The same lookup as BydController: any failure means the device does not answer.
                    try {
                        // getInstance is static, hence the null receiver; it is called with the
                        // application context.
                        answers |= Class.forName("android.hardware.bydauto." + name).getMethod("getInstance", Context.class).invoke(null, ctx) != null;
                    } catch (Throwable ignored) {}
                }
                // Shows the class name after the first dot of the first alternative, e.g.
                // "doorlock.BYDAutoDoorLockDevice|…" becomes "BYDAutoDoorLockDevice".
                r.append(answers ? "✅ " : "❌ ").append(names.substring(names.indexOf('.') + 1).split("\\|")[0])
                    .append(answers ? "\n" : " (não responde)\n");
            }
            progress(30);

            r.append("\n--- Leituras ao vivo ---\n");
            // Uses a fresh reader per scan, so every value is read at scan time.
            BydDataReader reader = new BydDataReader(ctx);
            r.append("Energia (power level): ").append(reader.getPowerLevel())
                .append("\nMarcha: ").append(reader.getCurrentGear())
                .append("\nVelocidade: ").append(reader.getSpeedKmH()).append(" km/h")
                .append("\nEPB: ").append(reader.getEpbState())
                .append("\nFreio de estacionamento: ").append(reader.getParkBrakeSwitch())
                .append("\nCâmbio: ").append(reader.getGearboxState())
                .append("\nSOC: ").append(reader.getBatterySocPercent()).append(" %")
                .append("\nEnergia restante: ").append(reader.getBatteryRemainPowerEV()).append(" kWh")
                .append("\nCapacidade BMS: ").append(reader.getBatteryCapacity())
                .append("\nAlta tensão: ").append(reader.getHighVoltage()).append(" V")
                .append("\nCélula média/máx/mín: ").append(reader.getCellVoltAvg()).append(" / ")
                .append(reader.getCellVoltMax()).append(" / ").append(reader.getCellVoltMin()).append(" V")
                .append("\nVIN: ").append(reader.getVIN())
                .append("\nautoType: ").append(reader.getAutoType()).append('\n');
            progress(50);

            r.append("\n--- Capacidade da bateria ---\n");
            // Prints the resolver's entries in whatever order its map iterates.
            for (Map.Entry<String, Object> e : BatteryCapacityResolver.getDiagnostics(ctx, reader).entrySet()) {
                r.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            progress(70);

            r.append("\n--- Gravação ---\n");
            RecordingPrefs prefs = new RecordingPrefs(ctx);
            // recording_enabled is read straight from the preferences with a false default rather
            // than through a getter.
            r.append("Gravação ligada: ").append(prefs.prefs.getBoolean("recording_enabled", false))
                .append("\nSentry: ").append(prefs.isSentryEnabled())
                .append("\nMarchas de início: ").append(prefs.getStartGears())
                .append("\nMarchas de parada: ").append(prefs.getStopGears())
                .append("\nSegmento: ").append(prefs.getSegmentMinutes()).append(" min")
                .append("\nCâmeras gravadas (modo): ").append(prefs.getCameraRecordMode())
                .append("\nArmazenamento externo: ").append(prefs.isUseExternal()).append('\n');
            progress(85);

            r.append("\n--- Armazenamento ---\n");
            // Read only: getRecordingDir would create the folder the scan is meant to check.
            File dir = new File(prefs.getStoragePath());
            // Null when the folder is missing or unreadable, which the count below prints as 0.
            File[] files = dir.listFiles();
            // Falls back to the app's files directory for the space figures when the recording
            // folder does not exist.
            File space = dir.exists() ? dir : ctx.getFilesDir();
            r.append("Pasta de gravação: ").append(dir.getAbsolutePath())
                .append(dir.canWrite() ? " (gravável)" : dir.exists() ? " (sem escrita)" : " (não existe)")
                .append("\nArquivos: ").append(files != null ? files.length : 0)
                .append(String.format(Locale.US, "\nLivre em %s: %.1f GB de %.1f GB\n",
                    space.getAbsolutePath(), space.getUsableSpace() / 1e9, space.getTotalSpace() / 1e9));
        } catch (Throwable t) {
            // The report keeps what was gathered so far; the buttons still come back below.
            r.append("\n❌ Erro: ").append(t).append('\n');
        }
        // Sent even after an error, so the bar always reaches its end before the result is shown.
        progress(100);
        activity.runOnUiThread(new DiagnosticsScanTask(activity, 1));
    }

    /**
     * Posts a GearChecker built with the tick and kind 0 to the main thread; the worker never
     * waits for it.
     */
    void progress(int tick) {
        activity.runOnUiThread(new GearChecker(activity, tick, 0));
    }
}
