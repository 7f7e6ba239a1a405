/*
 * Tests DiagnosticsActivity on the shared Host against SimulatedCar: each test except the close
 * test first runs a scan through scanned(), then checks the report text, saving it to a file,
 * copying it to the clipboard or the fallback paths. scanned() treats the copy button turning
 * enabled as the sign that the scan has finished. saved() recovers the written file's path from
 * the latest toast, so it must be called after a save click. SimulatedCar holds its values
 * globally, which is why the @After hook resets it.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.hardware.bydauto.SimulatedCar;
import android.os.Environment;
import android.view.View;

import R.RecordingPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    /**
     * A new Host per test instance; its constructor makes it Host.last and installs
     * media.MediaFiles.
     */
    final Host host = new Host();

    @After
    public void forgetTheCar() {
        // Without this reset, values set by one test would leak into the next test's scan.
        SimulatedCar.reset();
    }

    DiagnosticsActivity scanned() throws Exception {
        DiagnosticsActivity a = (DiagnosticsActivity) host.start(DiagnosticsActivity.class.getName());
        host.click("\uD83D\uDD0D Escanear");
        // At most 100 rounds of waitFor(100), about 10 seconds; if the copy button never enables,
        // the activity is returned anyway and the caller's assertions fail instead.
        for (int i = 0; i < 100 && !a.copyButton.isEnabled(); i++) host.waitFor(100);
        return a;
    }

    /** The file the save toast names. */
    static File saved() {
        // Removing the toast prefix leaves the path; if the latest toast is not a save toast, its
        // whole text is taken as a path.
        return new File(ShadowToast.getTextOfLatestToast().replace("✅ Salvo em: ", ""));
    }

    @Test
    public void scanReportsTheCar() throws Exception {
        // Integer values set here come back formatted by the report, for example soc 81 is
        // expected as "SOC: 81.0 %".
        SimulatedCar.set("gear", 4);
        SimulatedCar.set("soc", 81);
        SimulatedCar.setText("vin", "LGXCE4CB0N0012345");
        // The unplugged device is expected under the ❌ marker with "(não responde)", while a
        // device left plugged shows ✅.
        SimulatedCar.unplug("BYDAutoAcDevice");
        // One recording file in a private directory, and the storage_path_int preference pointing
        // there, give the expected "(gravável)" folder line and "Arquivos: 1".
        File rec = new File(host.app().getFilesDir(), "rec");
        rec.mkdirs();
        new File(rec, "drive_20250101_120000.mp4").createNewFile();
        new RecordingPrefs(host.app()).prefs.edit().putString("storage_path_int", rec.getPath()).commit();
        DiagnosticsActivity a = scanned();
        String report = a.report.toString();
        // Each expected line must be followed by a newline, so "Marcha: 4" would not match a
        // report line "Marcha: 45"; the failure message prints the whole report.
        for (String line : new String[]{"✅ BYDAutoBodyworkDevice", "❌ BYDAutoAcDevice (não responde)", "Marcha: 4",
                "SOC: 81.0 %", "VIN: LGXCE4CB0N0012345", "vin: LGXCE4CB0N0012345", "Marchas de início: [2, 4]",
                "Pasta de gravação: " + rec + " (gravável)", "Arquivos: 1"})
            assertTrue(line + " in\n" + report, report.contains(line + "\n"));
        // The text view must show the built report exactly, not a shortened or reformatted copy.
        assertEquals(report, a.reportView.getText().toString());
        // After a finished scan the bar sits at 100 but is hidden, and the scan and save buttons
        // are usable again.
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertTrue(a.scanButton.isEnabled() && a.saveButton.isEnabled());
    }

    @Test
    public void saveWritesTheReport() throws Exception {
        DiagnosticsActivity a = scanned();
        host.click("\uD83D\uDCBE Salvar");
        File f = saved();
        // The name must carry an 8-digit and a 6-digit group, for example
        // byd_diagnostics_20250101_120000.txt.
        assertTrue(f.getName(), f.getName().matches("byd_diagnostics_\\d{8}_\\d{6}\\.txt"));
        assertEquals(a.report.toString(), Files.readString(f.toPath()));
    }

    @Test
    public void copyPutsTheReportOnTheClipboard() throws Exception {
        DiagnosticsActivity a = scanned();
        host.click("\uD83D\uDCCB Copiar");
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // The first clip item must hold the full report text.
        assertEquals(a.report.toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void closeFinishes() throws Exception {
        host.start(DiagnosticsActivity.class.getName());
        host.click("✕ Fechar");
        // top() runs follow(), which destroys the finishing activity and drops it from the stack,
        // so nothing is left on top.
        assertNull(host.top());
    }

    @Test
    public void saveFallsBackToTheFilesDir() throws Exception {
        DiagnosticsActivity a = scanned();
        // A plain file where public Documents should be: writing into it fails.
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // The parent must exist for createNewFile to succeed.
        docs.getParentFile().mkdirs();
        // Clears whatever sits at the Documents path so a plain file can be created there.
        docs.delete();
        assertTrue(docs.createNewFile());
        host.click("\uD83D\uDCBE Salvar");
        // The save must land directly in the app's files directory once public Documents cannot be
        // written.
        assertEquals(a.getFilesDir(), saved().getParentFile());
        // saved() reads the same latest toast again, so it names the same file as above.
        assertEquals(a.report.toString(), Files.readString(saved().toPath()));
    }

    @Test
    public void copyWithoutClipboardDoesNothing() throws Exception {
        DiagnosticsActivity a = scanned();
        ((ShadowContextImpl) Shadow.extract(a.getBaseContext())).removeSystemService("clipboard");
        host.click("\uD83D\uDCCB Copiar");
        // No toast at all in this test: neither a copied message nor an error.
        assertNull(ShadowToast.getLatestToast());
    }
}
