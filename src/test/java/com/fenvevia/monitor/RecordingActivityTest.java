/*
 * Robolectric tests of the recording settings screen. Each test points the internal storage path
 * into the app's files and starts RecordingActivity through Host. It then clicks button texts or
 * calls seek bar listeners, and checks both the stored SharedPreferences values and the screen. A
 * choice counts as highlighted when lit() finds the button's solid background equal to
 * ControlsActivity.BLUE_COLOR. Further tests cover the service toggle, the path dialog, the
 * playback link and close button, the clamps each click listener applies, and the gear, path, bias
 * and fallback rules of RecordingPrefs. The static pointDir, prefs and drag also serve as launcher
 * entry points.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import R.ActionClickListener;
import R.RecordingPrefs;
import R.SegmentMinClickListener;
import R.SensitivityClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    final Host host = new Host();
    /**
     * Set in start() before each test: the activity, its preferences and the pointed recording
     * directory.
     */
    RecordingActivity a;
    SharedPreferences p;
    File rec;

    /** The default internal path is the car's storage: points it into the app's (temporary) files. Also for the launcher. */
    public static String pointDir() {
        File rec = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        // commit() is synchronous, so a RecordingPrefs created right after sees the new path.
        new RecordingPrefs(RuntimeEnvironment.getApplication()).prefs.edit().putString("storage_path_int", rec.getPath()).commit();
        return rec.getPath();
    }

    /** For the launcher: the stored recording prefs. */
    public static String prefs() {
        // A TreeMap sorts the keys, so the printout has a stable order.
        return new TreeMap<>(new RecordingPrefs(RuntimeEnvironment.getApplication()).prefs.getAll()).toString();
    }

    @Before
    public void start() throws Exception {
        rec = new File(pointDir());
        p = new RecordingPrefs(host.app()).prefs;
        a = (RecordingActivity) host.start(RecordingActivity.class.getName());
    }

    static boolean lit(Button b) {
        // Throws ClassCastException if the background is not a ColorDrawable.
        return ((ColorDrawable) b.getBackground()).getColor() == ControlsActivity.BLUE_COLOR;
    }

    @Test
    public void recordToggleStartsAndStopsTheService() throws Exception {
        host.click("⏺ Iniciar gravação");
        // host.services holds the running services by class name.
        assertTrue(host.services.containsKey(RecordingService.class.getName()));
        assertTrue(p.getBoolean("recording_enabled", false));
        // The service's status broadcast refreshes the screen before the toggle's own refresh
        assertTrue(host.screen(), host.screen().contains("Serviço de gravação ativo: ⏳ Aguardando marcha"));
        // The toggle's own refresh comes later; 600 ms of waiting lets it relabel the button.
        host.waitFor(600);
        assertTrue(host.screen(), host.screen().contains("⏹ Parar gravação"));

        host.click("⏹ Parar gravação");
        host.waitFor(600);
        // Stopping removes the service and stores recording_enabled as false.
        assertFalse(host.services.containsKey(RecordingService.class.getName()));
        assertFalse(p.getBoolean("recording_enabled", true));
        assertTrue(host.screen(), host.screen().contains("⏺ Iniciar gravação"));
    }

    @Test
    public void eachChoiceIsStoredAndHighlighted() {
        host.click("1080p");
        // The stored value and the button index differ: 1080p stores mode 1 but is the third
        // resolution button, index 2.
        assertEquals(1, p.getInt("resolution_mode", -1));
        assertTrue(lit(a.resolutionButtons[2]) && !lit(a.resolutionButtons[1]));
        host.click("Alta");
        assertEquals(2, p.getInt("sentry_sensitivity", -1));
        assertTrue(lit(a.sensitivityButtons[2]) && !lit(a.sensitivityButtons[1]));
        // 10 min stores 10 and lights index 3; the 16 Mbps button below also sits at index 3.
        host.click("10 min");
        assertEquals(10, p.getInt("segment_min", -1));
        assertTrue(lit(a.segmentButtons[3]) && !lit(a.segmentButtons[1]));
        host.click("16 Mbps");
        assertEquals(16, p.getInt("drive_bitrate_mbps", -1));
        assertTrue(lit(a.bitrateButtons[3]) && !lit(a.bitrateButtons[1]));
        host.click("Cartão SD");
        assertTrue(p.getBoolean("use_external", false));
        assertTrue(lit(a.externalButton) && !lit(a.internalButton));
        // With the SD card chosen, the path line shows findRecordingRoot() instead of the stored
        // internal path.
        assertTrue(host.screen().contains("📂 " + RecordingPrefs.findRecordingRoot()));
        host.click("Interno");
        assertFalse(p.getBoolean("use_external", true));
        // Back on internal, the line shows the path that pointDir stored.
        assertTrue(host.screen().contains("📂 " + rec.getPath()));
    }

    @Test
    public void pathDialogFillsAndSaves() {
        host.click("📂");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's field starts filled with the current internal path, so Host.find locates it
        // by that text.
        EditText field = (EditText) Host.find(d.getWindow().getDecorView(), rec.getPath());
        host.click("Padrão SD");
        assertEquals(RecordingPrefs.findRecordingRoot(), field.getText().toString());
        host.click("Padrão Interno");
        // The internal preset is a fixed path, not the one that pointDir stored.
        assertEquals("/storage/emulated/0/SentryEv/rec", field.getText().toString());

        String other = new File(rec, "outro").getPath();
        field.setText(other);
        // Save writes the field to storage_path_int, and the screen's path line follows.
        host.click("Salvar");
        assertEquals(other, p.getString("storage_path_int", null));
        assertTrue(host.screen().contains("📂 " + other));
    }

    @Test
    public void retentionBarsStoreOnRelease() {
        // Progress is not stored as is: 200 on the GB bar is stored as 64, and 9 on the days bar
        // as 10 days, which the screen also shows.
        release(a.maxGbBar, 200);
        assertEquals(64, p.getInt("max_gb", -1));
        release(a.maxDaysBar, 9);
        assertEquals(10, p.getInt("max_days", -1));
        assertTrue(host.screen().contains("10 dias"));
    }

    /** For the launcher: drags the shown screen's max GB (0) or max days (1) bar to progress and lets go. */
    public static String drag(int mode, int progress) {
        RecordingActivity a = (RecordingActivity) Host.last.top();
        // Any mode other than 0 picks the days bar.
        release(mode == 0 ? a.maxGbBar : a.maxDaysBar, progress);
        return prefs();
    }

    static void release(SeekBar bar, int progress) {
        // setProgress keeps progress within the bar's range and stores nothing by itself;
        // onStopTrackingTouch is called directly, as when the finger lifts.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void playbackOpensAndCloseFinishes() {
        host.click("▶ Reprodução");
        // The playback screen opens on top; once it has finished, ✕ finishes the settings screen
        // as well, leaving no activity.
        assertTrue(host.top() instanceof PlaybackActivity);
        host.top().finish();
        host.click("✕");
        assertEquals(null, host.top());
    }

    @Test
    public void clampsAsEachCallerPassesThem() {
        // The listeners are built with out-of-range values and clicked with a null view; each
        // clamps before storing, segment minutes to 1..10.
        new SegmentMinClickListener(a, 0).onClick(null);
        assertEquals(1, p.getInt("segment_min", -1));
        new SegmentMinClickListener(a, 11).onClick(null);
        assertEquals(10, p.getInt("segment_min", -1));
        // Sensitivity is clamped to 0..3.
        new SensitivityClickListener(a, -1).onClick(null);
        assertEquals(0, p.getInt("sentry_sensitivity", -1));
        new SensitivityClickListener(a, 4).onClick(null);
        assertEquals(3, p.getInt("sentry_sensitivity", -1));
        // With 3 as its third argument, ActionClickListener stores drive_bitrate_mbps, clamped to
        // 1..20.
        new ActionClickListener(a, 0, 3).onClick(null);
        assertEquals(1, p.getInt("drive_bitrate_mbps", -1));
        new ActionClickListener(a, 21, 3).onClick(null);
        assertEquals(20, p.getInt("drive_bitrate_mbps", -1));
        // The bars clamp too: progress 0 stores 1 GB and 50 stores 30 days.
        release(a.maxGbBar, 0);
        assertEquals(1, p.getInt("max_gb", -1));
        release(a.maxDaysBar, 50);
        assertEquals(30, p.getInt("max_days", -1));
    }

    @Test
    public void prefsRules() throws Exception {
        RecordingPrefs s = a.settings;
        // Default gear sets: start on 4 or 2, stop on 1.
        assertEquals(Set.of(4, 2), s.getStartGears());
        assertEquals(Set.of(1), s.getStopGears());
        // An empty start set is stored and read back empty, not replaced by the default.
        s.setStartGears(Set.of());
        s.setStopGears(Set.of(1, 3));
        assertEquals(Set.of(), s.getStartGears());
        assertEquals(Set.of(1, 3), s.getStopGears());

        // getStoragePath turns /storage/emulated/0/rec into its SentryEv/rec form and also stores
        // the rewritten value.
        p.edit().putString("storage_path_int", "/storage/emulated/0/rec").commit();
        assertEquals("/storage/emulated/0/SentryEv/rec", s.getStoragePath());
        assertEquals("/storage/emulated/0/SentryEv/rec", p.getString("storage_path_int", null));

        // The stored bias is read back as a different factor: 0.9 gives 1.0, 0.5 gives 0.85 and 2
        // gives 1.3.
        s.setSentryBias("pessoa", 0.9f);
        s.setSentryBias("carro", 0.5f);
        s.setSentryBias("moto", 2f);
        assertEquals(1.0f, s.getSentryFbBias("pessoa"), 0);
        assertEquals(0.85f, s.getSentryFbBias("carro"), 0);
        assertEquals(1.3f, s.getSentryFbBias("moto"), 0);

        // A dir under a plain file can't be made (root writes anywhere else)
        File file = new File(host.app().getFilesDir(), "plain");
        file.createNewFile();
        p.edit().putString("storage_path_int", new File(file, "rec").getPath()).commit();
        // When the chosen directory can't be made, getRecordingDir falls back to rec under the
        // app's external files directory.
        assertEquals(new File(host.app().getExternalFilesDir(null), "rec"), s.getRecordingDir(host.app()));
    }
}
