/*
 * Opens ControlsActivity over SimulatedCar and checks that each button, slider and toggle sends
 * the expected command and arguments and shows the matching toast. press and tap find a view by
 * its exact text, click it, pump pending work and compare the latest toast. car reads what the
 * simulated car last recorded for a command, and because car state is reset before and after every
 * test, null means nothing was sent. Later tests cover the launcher route, the tool buttons, the
 * update check against CloudServer, and BydController's fallbacks when a car device is missing.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.bydauto.SimulatedCar;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import R.RecordingPrefs;

import com.fenvevia.monitor.vehicle.BydController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ControlsActivityTest {
    final Host host = new Host();
    ControlsActivity a;

    @Before public void open() throws Exception {
        SimulatedCar.reset();
        a = (ControlsActivity) host.start(ControlsActivity.class.getName());
    }

    @After public void close() { SimulatedCar.reset(); }

    @After public void stop() { CloudServer.stop(); }

    static String car(String key) { return SimulatedCar.read(key); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Clicks the view showing exactly text; the car kept command's args; the user saw status done. */
    void press(String text, String command, String args, String status) {
        tap(text, "✅ " + status);
        // The button text is the assertion message, so a failure names the button.
        assertEquals(text, args, car(command));
    }

    void tap(String text, String shown) {
        // Fails with the button's text when no view shows it or when its click has no listener,
        // since performClick then returns false.
        assertTrue(text, click(a.getWindow().getDecorView(), text));
        // Pumps the host's pending work so the click's toast is in place before it is read.
        host.pump();
        assertEquals(shown, toast());
    }

    static boolean click(View v, String text) {
        // Depth-first: the first TextView whose whole text equals text is clicked, and its
        // performClick result is returned.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    View find(String text) { return Host.find(a.getWindow().getDecorView(), text); }

    /**
     * Returns the sibling at index child of the view showing text, for controls that sit beside
     * their label in one row.
     */
    View beside(String text, int child) { return ((ViewGroup) find(text).getParent()).getChildAt(child); }

    /**
     * Reads the solid fill of a button's GradientDrawable, which shows whether a toggle is lit or
     * idle.
     */
    static int fill(View b) { return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor(); }

    @Test public void launcherOpensControlsAndBackArrowClosesThem() throws Exception {
        host.start(host.launcher());
        host.click("🚗 Controles");
        assertTrue(host.top() instanceof ControlsActivity);
        host.click("←");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test public void windowsSeatCardAndSunroof() {
        press("▼ Abrir Todas", "setAllWindowState", "1,1,1,1", "Janelas abrindo");
        ((ViewGroup) beside("TE", 1)).getChildAt(2).performClick();
        host.pump();
        assertEquals("3,2", car("setBodyWindowCtrlState"));
        assertEquals("✅ Janela 3 fechando", toast());
        press("▼ Abrir", "voiceCtlSunshadePanel", "1", "Teto solar abrindo");
        press("🌬 Conforto", "voiceCtlSunshadePanel", "4", "Teto solar em conforto");
    }

    @Test public void blindSendsWhenTheDragEndsAndBrightnessFollowsTheSlider() {
        SeekBar blind = (SeekBar) beside("Persiana", 1);
        // Moving the blind only updates its label; the command waits for the drag to end, so
        // nothing is recorded yet.
        blind.setProgress(70);
        assertNotNull(find("Persiana (Cortina) 70%"));
        assertNull(car("setSunshadeState"));
        shadowOf(blind).getOnSeekBarChangeListener().onStopTrackingTouch(blind);
        host.pump();
        assertEquals("70", car("setSunshadeState"));
        assertEquals("✅ Persiana 70%", toast());
        ((SeekBar) beside("11", 1)).setProgress(14);
        host.pump();
        assertNotNull(find("15"));
        assertEquals("15", car("setBacklightBrightness"));
        assertEquals("✅ Brilho 15", toast());
    }

    @Test public void acDefrostCirculationAndWindModes() {
        press("✅ Ligar AC", "start", "0", "AC ligado");
        press("🧊 Max Cool", "setAcMaxCoolingState", "1", "Max Cool");
        press("🌀 Ventilação", "setAcVentilationState", "1,0", "Ventilação");
        press("🔥 Desemb. Traseiro", "setAcDefrostState", "2,1,0", "Desembaçador traseiro");
        press("🔄 Circulação Int.", "setAcCycleMode", "1,0", "Circulação interna");
        String[] modes = {"😊 Rosto", "Modo rosto", "😊🦶 Rosto+Pé", "Rosto+pé", "🦶 Pé", "Modo pé", "🦶❄ Pé+Desemb", "Pé+desemb", "❄ Desemb.", "Modo desemb."};
        // Modes are paired with their toasts; mode m from 0 to 4 sends m + 1 followed by 0, so the
        // first sends 1,0 and the fifth 5,0.
        for (int m = 0; m < 5; m++) press(modes[2 * m], "setAcWindMode", (m + 1) + ",0", modes[2 * m + 1]);
    }

    /** Clicks the button child of value's row: it sends args; at the bound a click sends nothing. */
    void bound(TextView value, int child, String command, String args) {
        ((ViewGroup) value.getParent()).getChildAt(child).performClick();
        assertEquals(args, car(command));
        String shown = value.getText().toString();
        // Clears the car, so a second click that sends nothing reads as null instead of the first
        // click's args.
        SimulatedCar.reset();
        ((ViewGroup) value.getParent()).getChildAt(child).performClick();
        assertNull(car(command));
        // At the bound the shown value stays the same too.
        assertEquals(shown, value.getText().toString());
    }

    @Test public void temperatureAndFanStopAtTheirBoundsAndRefreshShowsTheCars() {
        a.temperature = 32;
        // 32 steps up to 33, the top, where a further click sends nothing; 18 steps down to 17,
        // the bottom.
        bound(a.temperatureView, 3, "setAcTemperature", "2,33,1,0");
        a.temperature = 18;
        bound(a.temperatureView, 1, "setAcTemperature", "2,17,1,0");
        a.fanLevel = 6;
        // Fan level 6 steps up to 7, the top, and 1 steps down to 0, the bottom.
        bound(a.fanLevelView, 3, "setAcWindLevel", "7,0");
        a.fanLevel = 1;
        bound(a.fanLevelView, 1, "setAcWindLevel", "0,0");
        SimulatedCar.set("acTemp", 25);
        SimulatedCar.set("acWindLevel", 6);
        // Five seconds of main-looper time lets the screen read the car's temperature and fan
        // level back into its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("25°C", a.temperatureView.getText().toString());
        assertEquals("Nível 6", a.fanLevelView.getText().toString());
    }

    @Test public void signalsAndHazardToggleAndShowTheirState() {
        // A lit toggle is amber at alpha 80; an unlit one returns to CARD_COLOR.
        int lit = ControlsActivity.withAlpha(ControlsActivity.AMBER_COLOR, 80);
        press("⬅️ Seta Esq.", "0x1330000c", "1", "Seta esquerda ligada");
        assertEquals(lit, fill(a.leftIndicatorButton));
        // Pressing the same button again toggles, sending 0 to the same id.
        press("⬅️ Seta Esq.", "0x1330000c", "0", "Seta esquerda desligada");
        assertEquals(ControlsActivity.CARD_COLOR, fill(a.leftIndicatorButton));
        press("⚠️ ALERTA", "0x39400033", "1", "Alerta ligado");
        assertEquals(lit, fill(a.hazardButton));
        press("🚨 ALERTA + BIPE", "0x3e800008", "1", "Alerta + bipe ligado");
        assertEquals(lit, fill(find("🚨")));
    }

    @Test public void drlRainAirCleaningAndLocks() {
        press("☀️ DRL Ligar", "setDayTimeLightState", "1", "DRL ligado");
        press("🌧 Chuva Auto Off", "setRainCloseWindow", "0", "Fechar na chuva desligado");
        press("🧹 Limpeza Rápida", "setAutoCleanAirState", "2", "Limpeza rápida");
        press("🔓 Destrancar", "setDoorLock", "0", "Destrancando");
        press("🔒 Trancar", "setDoorLock", "1", "Trancando");
    }

    @Test public void toolsAndLogsButtons() throws Exception {
        tap("🔌 ABRIR ADB", "✅ ADB aberto");
        // The ADB button sets the global ADB setting to 1.
        assertEquals(1, Settings.Global.getInt(a.getContentResolver(), Settings.Global.ADB_ENABLED));
        tap("🚀 AUTO-INICIAR", "✅ Auto-iniciar agendado");
        // Auto-start schedules job 20001 as persisted, so it is kept across reboots.
        assertTrue(a.getSystemService(JobScheduler.class).getPendingJob(20001).isPersisted());
        String cloud = CloudMonitorService.class.getName();
        host.start(cloud);
        // Disabling the data APK disables the service's component and stops the running service;
        // enabling it starts the service again.
        tap("🚫 DESATIVAR APK DADOS", "✅ APK de dados desativado");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager().getComponentEnabledSetting(new ComponentName(a, cloud)));
        assertFalse(host.services.containsKey(cloud));
        tap("✅ ATIVAR APK DADOS", "✅ APK de dados ativado");
        assertTrue(host.services.containsKey(cloud));
        tap("🚫 DESAB. CONTROLE DADOS", "✅ Controle de dados desativado");
        // The data-control choice survives a service restart, so the new instance starts with
        // sampling off.
        host.destroy(cloud);
        host.start(cloud);
        assertFalse(CloudMonitorService.instance.dataUsage.sampling);
        tap("✅ ATIVAR CONTROLE DADOS", "✅ Controle de dados ativado");
        assertTrue(CloudMonitorService.instance.dataUsage.sampling);
        // The log toggle's label shows the current state; a click flips file_log_enabled and sets
        // the button to NEUTRAL_COLOR at alpha 30.
        tap("📋 LOGS: LIGADOS", "✅ Logs desligados");
        assertFalse(new RecordingPrefs(a).prefs.getBoolean("file_log_enabled", true));
        assertEquals(ControlsActivity.withAlpha(ControlsActivity.NEUTRAL_COLOR, 30), fill(find("📋")));
        tap("📋 LOGS: DESLIGADOS", "✅ Logs ligados");
        assertTrue(new RecordingPrefs(a).prefs.getBoolean("file_log_enabled", false));
    }

    /** Asks for an update, waits for the answer shown. */
    void check(String shown) throws InterruptedException {
        click(a.getWindow().getDecorView(), "🔄 BUSCAR ATUALIZAÇÃO");
        // The result toast comes asynchronously, so the loop polls for up to ten seconds for the
        // expected text.
        for (int i = 0; i < 100 && !shown.equals(toast()); i++) host.waitFor(100);
        assertEquals(shown, toast());
    }

    @Test public void updateCheckInstallsOnlyANewerVersion() throws Exception {
        CloudServer.start(0);
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Offering release 342 is answered as no update and opens no installer session.
        CloudServer.release(342, "1.0.342", apk.getPath());
        check("✅ Sem atualização: 1.0.342 é a mais nova");
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // Raising the offered release to 343 hands the file to the package installer, opening
        // exactly one session.
        CloudServer.release(343, "1.0.343", apk.getPath());
        check("✅ Versão 1.0.343 entregue ao instalador");
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void controllerFallbacksAndMissingDevice() throws Exception {
        // A setting device without setDoorLock gets each of the five lock ids.
        BydController c = new BydController(a);
        Field setting = BydController.class.getDeclaredField("settingDevice");
        setting.setAccessible(true);
        setting.set(c, BYDAutoLightDevice.getInstance(a));
        assertTrue(c.lockAll());
        // The ids run from 0x39400034 to 0x3940003c in steps of 2, five in all, and each one
        // receives 2.
        for (int id = 0x39400034; id <= 0x3940003c; id += 2) assertEquals("2", car(String.format("0x%08x", id)));
        // Without a light device the hazard id goes to the setting device.
        SimulatedCar.reset();
        SimulatedCar.unplug("BYDAutoLightDevice");
        // With the light device unplugged, the hazard id goes to the setting device and the call
        // still returns true.
        assertTrue(new BydController(a).setHazardLights(1));
        assertEquals("1", car("0x39400033"));
        // A missing device answers false, and the screen says so.
        SimulatedCar.unplug("BYDAutoAcDevice");
        // The activity is reopened so that its controller is built without the unplugged AC
        // device.
        a = (ControlsActivity) host.start(ControlsActivity.class.getName());
        // The failure toast reuses the status text, and the car records nothing.
        tap("✅ Ligar AC", "❌ Falhou: AC ligado");
        assertNull(car("start"));
    }
}
