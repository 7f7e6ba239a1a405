/*
 * Runs once a second as a polling loop for the recording service, and doubles as a one-line
 * runnable for two other callers chosen by kind. For kind 1 it reads gear, speed and power from
 * the service's reader, and writes the derived state back into shared service fields (currentGear,
 * lastGear, isPaused, lastPowerLevel, sentryGraceStopDeadlineMs). It then decides among recording
 * a segment, pausing, and running sentry mode. Gear rules run first, then segment rotation, then
 * power transitions, then the sentry retry and safety gate, so later steps see the isPaused value
 * set by earlier ones.
 */
package R;

import android.util.Log;

import com.fenvevia.monitor.DiagnosticsActivity;
import com.fenvevia.monitor.RecordingService;

public final class GearChecker implements Runnable {
    /**
     * Selects what run does: 0 drives a progress bar, 1 runs the gear check, any other value
     * reports a typeface failure.
     */
    public final int kind;
    /**
     * Cast in run to the type that kind implies, so a mismatched pair throws ClassCastException.
     */
    public final Object target;
    /**
     * For kind 1 this counts checks; for the other kinds it is the progress value or the failure
     * code passed on.
     */
    public int tick;

    public GearChecker(Object target, int tick, int kind) {
        this.kind = kind;
        this.target = target;
        this.tick = tick;
    }

    public GearChecker(RecordingService service) {
        this.kind = 1;
        this.target = service;
        this.tick = 0;
    }

    /**
     * Returning early when not recording skips the repost at the end, so the loop stops until
     * something posts gearChecker again.
     */
    private final void checkGear() {
        RecordingService service = (RecordingService) target;
        if (!service.isRecording) { AppLog.log("gearChecker: !isRecording, abort"); return; }
        tick++;
        // Logs detail on ticks 1 to 5 and then every 30th tick (30, 60, 90…), about once every 30
        // seconds at the 1 s cadence.
        if (tick <= 5 || tick % 30 == 0) {
            try {
                AppLog.log("gearChecker tick=" + tick
                    + " power=" + (service.reader != null ? service.reader.getPowerLevel() : -99)
                    + " lastPower=" + service.lastPowerLevel
                    + " sentryEnabled=" + service.prefs.isSentryEnabled()
                    + " continuousOff=" + service.prefs.prefs.getBoolean("sentry_continuous_off", false)
                    + " sentryRunning=" + (service.sentryRecorder != null && service.sentryRecorder.isRunning())
                    + " sentryInitFailed=" + service.sentryInitFailed
                    + " avmCamera=" + (service.avmCamera != null ? "ok" : "null"));
                if (service.reader != null) {
                    AppLog.log("GEAR_SRC: " + service.reader.dumpGearSources()
                        + " epb=" + service.reader.getEpbState()
                        + " parkSw=" + service.reader.getParkBrakeSwitch()
                        + " gboxState=" + service.reader.getGearboxState());
                }
            } catch (Throwable ignored) {}
        }
        // Any exception below is logged, and control still falls through to the repost, so one bad
        // reading does not stop the loop.
        try {
            int gear = service.reader.getCurrentGear();
            service.currentGear = gear;
            if (service.cameraSelection != null) service.cameraSelection.update();
            service.currentSpeed = service.reader.getSpeedKmH();
            if (gear != service.lastGear) {
                Log.e("RecordingService", "Gear change detected: " + service.lastGear + " -> " + gear + " (isPaused=" + service.isPaused + ")");
                try {
                    AppLog.log("GEAR_CHANGE: " + service.gearName(service.lastGear) + " -> " + service.gearName(gear)
                        + " power=" + (service.reader != null ? service.reader.getPowerLevel() : -99)
                        + " lastPower=" + service.lastPowerLevel
                        + " epb=" + (service.reader != null ? service.reader.getEpbState() : -99)
                        + " parkSw=" + (service.reader != null ? service.reader.getParkBrakeSwitch() : -99)
                        + " tick=" + tick);
                } catch (Throwable ignored) {}
            }

            boolean recordingEnabled = service.prefs.prefs.getBoolean("recording_enabled", false);
            // With the master switch off, no gear counts as a start gear and every gear counts as
            // a stop gear.
            boolean isStartGear = recordingEnabled && service.prefs.getStartGears().contains(gear);
            boolean isStopGear  = !recordingEnabled || service.prefs.getStopGears().contains(gear);
            // Checked on every tick, not only on gear changes, so turning the switch off pauses an
            // active segment within a second.
            if (!recordingEnabled && !service.isPaused) {
                Log.i("RecordingService", "Master recording switch OFF while active — pausando");
                service.isPaused = true;
                service.finishSegment();
                if (service.prefs.isSentryEnabled() && service.lastPowerLevel == 0) {
                    service.startSentryMode();
                    service.updateNotification("🛡️ Sentry (conducao desligada)");
                } else {
                    service.updateNotification("⏸ Pausado (conducao desligada)");
                }
                service.broadcastStatus();
            }

            if (gear != service.lastGear) {
                Log.d("RecordingService", "Checking gear: " + gear + " isStart=" + isStartGear + " isStop=" + isStopGear + " master=" + recordingEnabled);
                // Gear 0 pauses only when active; if already paused, lastGear is not set to 0, so
                // this branch is entered again on later ticks without effect.
                if (gear == 0 && !service.isPaused) {
                    Log.i("RecordingService", "Gear=0 (carro off) detectado durante gravação. Parando segmento...");
                    service.isPaused = true;
                    service.lastGear = 0;
                    service.finishSegment();
                    if (service.prefs.isSentryEnabled() && service.lastPowerLevel == 0) {
                        service.acquireWakeLock();
                        service.startSentryMode();
                        service.updateNotification("🛡️ Sentry Ativo (carro off)");
                    } else {
                        service.updateNotification("⏸ Pausado (G=0 P=" + service.lastPowerLevel + ")");
                    }
                    service.broadcastStatus();
                } else if (gear > 0) {
                    service.lastGear = gear;
                    // Start wins over stop: a gear in both lists resumes recording only when
                    // paused, and pauses only when active.
                    if (isStartGear && service.isPaused) {
                        Log.i("RecordingService", "Triggering RECORDING start from gear " + gear);
                        service.isPaused = false;
                        service.stopSentryMode();
                        service.releaseWakeLock();
                        service.startNewSegment();
                        service.updateNotification("🔴 Gravando (" + service.gearName(gear) + ")");
                        service.broadcastStatus();
                    } else if (isStopGear && !service.isPaused) {
                        Log.i("RecordingService", "Triggering RECORDING pause/Sentry from gear " + gear);
                        service.isPaused = true;
                        service.finishSegment();
                        if (service.prefs.isSentryEnabled() && service.lastPowerLevel == 0) {
                            service.startSentryMode();
                            service.updateNotification("🛡️ Modo Sentry Ativo (" + service.gearName(gear) + ")");
                        } else {
                            service.updateNotification("⏸ Pausado (" + service.gearName(gear) + " P=" + service.lastPowerLevel + ")");
                        }
                        service.broadcastStatus();
                    }
                }
            } else if (gear == service.lastGear && service.isPaused && service.prefs.isSentryEnabled() && service.lastPowerLevel == 0) {
                if (service.sentryRecorder == null || !service.sentryRecorder.isRunning()) {
                    Log.e("RecordingService", "Sentry Mode enabled — carro desligado, iniciando (Gear=" + gear + ")");
                    service.startSentryMode();
                    service.updateNotification("🛡️ Modo Sentry Ativo (G=" + gear + ")");
                }
            } else if (gear == service.lastGear && service.isPaused && !service.prefs.isSentryEnabled()) {
                if (service.sentryRecorder != null && service.sentryRecorder.isRunning()) {
                    Log.e("RecordingService", "Sentry Mode disabled while parked. Stopping...");
                    service.stopSentryMode();
                    service.updateNotification("⏸ Pausado (G=" + gear + ")");
                }
            } else if (!service.isPaused && isStopGear) {
                service.isPaused = true;
                service.finishSegment();
                Log.e("RecordingService", "Force sync isPaused to true because gear is StopGear: " + gear);
            }

            if (!service.isPaused && service.recorder != null && service.segmentStartTime > 0) {
                // The L suffix keeps the product in long arithmetic; with 3 segment minutes the
                // limit is 180000 ms, after which startNewSegment rotates the file.
                if (System.currentTimeMillis() - service.segmentStartTime > service.prefs.getSegmentMinutes() * 60000L) {
                    Log.i("RecordingService", "Segment time limit reached, rotating file...");
                    service.startNewSegment();
                } else {
                    service.updateOverlayDisplay();
                }
                if (service.sentryRecorder != null && service.sentryRecorder.isRunning()) {
                    service.updateNotification("🛡️ Modo Sentry Ativo (G=" + service.currentGear + " P=" + service.reader.getPowerLevel() + ")");
                }
            }

            int power = service.reader.getPowerLevel();
            // Power actions fire only on a change of level, so each transition is handled once; a
            // negative level only updates lastPowerLevel.
            if (power != service.lastPowerLevel) {
                Log.i("RecordingService", "Power Level changed: " + service.lastPowerLevel + " -> " + power);
                service.lastPowerLevel = power;
                if (power == 0) {
                    Log.i("RecordingService", "Power=0: carro desligado");
                    service.acquireWakeLock();
                    // Clearing the deadline on power 0 means a later power-on starts a fresh 60 s
                    // grace period.
                    service.sentryGraceStopDeadlineMs = 0;
                    boolean contOff = service.prefs.prefs.getBoolean("sentry_continuous_off", false);
                    // Continuous-off mode replaces sentry with a normal segment: sentry is stopped
                    // and any open segment is closed before a new one starts unpaused.
                    if (contOff) {
                        if (service.sentryRecorder != null && service.sentryRecorder.isRunning()) {
                            service.stopSentryMode();
                        }
                        if (service.recorder != null && !service.isPaused) {
                            service.finishSegment();
                        }
                        service.isPaused = false;
                        Log.i("RecordingService", "Power=0 + continuous_off ON → gravação contínua");
                        service.startNewSegment();
                        service.updateNotification("🔴 Gravando 24/7 (carro off)");
                    } else if (service.prefs.isSentryEnabled()) {
                        if (!service.isPaused) { service.isPaused = true; service.finishSegment(); }
                        if (service.sentryRecorder == null || !service.sentryRecorder.isRunning()) {
                            service.startSentryMode();
                        }
                        service.updateNotification("🛡️ Sentry Ativo (carro desligado)");
                    } else {
                        if (!service.isPaused) { service.isPaused = true; service.finishSegment(); }
                        service.stopSentryMode();
                        service.updateNotification("⏸ Standby (ACC off)");
                    }
                } else if (power == 1) {
                    service.acquireWakeLock();
                    if (!service.isPaused) { service.isPaused = true; service.finishSegment(); }
                    service.updateNotification("⏸ Standby (ACC mode)");
                } else if (power >= 2) {
                    service.releaseWakeLock();
                    if (!service.isPaused && service.recorder != null) {
                        Log.i("RecordingService", "Power>=2: finalizando segmento contínuo do modo carro-off");
                        service.finishSegment();
                        service.isPaused = true;
                    }
                }
            }
            // poweredOn is true for power 1 or more. carActive blocks the sentry retry below.
            boolean poweredOn = power >= 1;
            // Speed above 1.0 km/h counts as moving, so small sensor noise around zero does not.
            boolean moving = service.currentSpeed > 1.0;
            // Gears 4 and 2 always count as active; neutral (3) counts only when also powered or
            // moving.
            boolean inDriveOrReverse = (service.currentGear == 4 || service.currentGear == 2);
            boolean neutralActive = (service.currentGear == 3) && (poweredOn || moving);
            boolean carActive = poweredOn || moving || inDriveOrReverse || neutralActive;

            // Retries sentry on every tick with power 0 while it is not running; sentryInitFailed
            // and a null camera stop the retries.
            if (power == 0 && service.prefs.isSentryEnabled() && !service.prefs.prefs.getBoolean("sentry_continuous_off", false)
                && !service.sentryInitFailed
                && (service.sentryRecorder == null || !service.sentryRecorder.isRunning())
                && service.avmCamera != null && !carActive) {
                Log.i("RecordingService", "Sentry re-tentativa: power=0+enabled+camera ok, iniciando sentry");
                AppLog.log("Sentry re-tentativa: power=0+enabled+camera, iniciando");
                if (!service.isPaused) { service.isPaused = true; service.finishSegment(); }
                service.startSentryMode();
                service.updateNotification("🛡️ Sentry Ativo (carro desligado)");
            }

            if (service.sentryRecorder != null && service.sentryRecorder.isRunning()) {
                // Hard stop: motion, gear 4 or 2, or active neutral ends sentry at once, with no
                // grace period.
                if (moving || inDriveOrReverse || neutralActive) {
                    Log.w("RecordingService", "Sentry SAFETY GATE (hard): power=" + power
                        + " gear=" + service.currentGear + " speed=" + service.currentSpeed + " — forçando stop");
                    AppLog.log("Sentry SAFETY GATE stop: power=" + power + " gear=" + service.currentGear + " speed=" + service.currentSpeed);
                    service.stopSentryMode();
                    service.isPaused = true;
                    service.updateNotification("⏸ Sentry parado (carro " + (poweredOn ? "ligou" : "andou") + ")");
                } else if (poweredOn) {
                    long now = System.currentTimeMillis();
                    if (service.sentryGraceStopDeadlineMs == 0) {
                        service.sentryGraceStopDeadlineMs = now + 60000L;
                        AppLog.log("Sentry carência: carro ligado parado (P) — buffer mantido 60s (power=" + power + ")");
                    } else if (now >= service.sentryGraceStopDeadlineMs) {
                        AppLog.log("Sentry carência expirou — parando (power=" + power + ")");
                        service.stopSentryMode();
                        service.isPaused = true;
                        service.updateNotification("⏸ Sentry parado (carro ligado)");
                    }
                } else {
                    // With no power and no motion, the grace deadline is cleared, so a later
                    // power-on restarts the 60 s count.
                    service.sentryGraceStopDeadlineMs = 0;
                }
            }
        } catch (Exception e) { Log.e("RecordingService", "Gear check falhou: " + e); }
        // Reposts the service's gearChecker field, not necessarily this instance, 1000 ms later.
        service.mainHandler.postDelayed(service.gearChecker, 1000L);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: ((DiagnosticsActivity) target).progressBar.setProgress(tick); break;
            case 1: checkGear(); break;
            default: ((TypefaceRequestCallback) target).onTypefaceRequestFailed(tick); break;
        }
    }
}
