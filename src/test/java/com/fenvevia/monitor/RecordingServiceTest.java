/*
 * Robolectric tests of RecordingService running against a simulated car. setUp points the storage
 * path into the app's files, turns recording on, grants the camera and parks the car at power
 * level 2 in gear 1. Each test then starts the service, changes car values and prefs, and advances
 * the main looper one poll at a time. Assertions read the service's fields, its notification text,
 * the segment files on disk and its status broadcast. SimulatedCar is static and the service
 * reports whether it runs, so tearDown sends ACTION_STOP and resets the car to keep state from
 * leaking into the next test.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.bydauto.SimulatedCar;
import android.os.Looper;

import R.RecordingPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    final Host host = new Host();
    /**
     * The directory that segments() lists; one test repoints it at the fallback.
     */
    File dir;

    /** For the launcher: `call com.fenvevia.monitor.RecordingServiceTest pref KEY VALUE` (true/false, a number or text). */
    public static void pref(String key, String value) {
        SharedPreferences.Editor e = new RecordingPrefs(RuntimeEnvironment.getApplication()).prefs.edit();
        // The value's type comes from its text: true or false gives a boolean, an optionally
        // signed integer gives an int, anything else a string. So pref("max_gb", "1") stores int
        // 1, and a string made only of digits can't be stored this way.
        if (value.matches("true|false")) e.putBoolean(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d+")) e.putInt(key, Integer.parseInt(value));
        else e.putString(key, value);
        e.commit();
    }

    @Before
    public void setUp() {
        dir = new File(host.app().getFilesDir(), "rec");
        pref("storage_path_int", dir.getPath());
        pref("recording_enabled", "true");
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        SimulatedCar.set("powerLevel", 2);
        SimulatedCar.set("gear", 1);
    }

    @After
    public void tearDown() throws Exception {
        host.startService(new Intent(host.app(), RecordingService.class).setAction(RecordingService.ACTION_STOP));
        SimulatedCar.reset();
    }

    RecordingService start() throws Exception {
        RecordingService s = (RecordingService) host.startService(
                new Intent(host.app(), RecordingService.class).setAction(RecordingService.ACTION_START));
        // One poll right after starting, so the service has read the car before the test looks.
        tick();
        return s;
    }

    /** One poll of the car, on the main looper's clock. */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static void car(String key, double value) {
        SimulatedCar.set(key, value);
        // Ticks after the change, so the service has seen the new value before the next assertion.
        tick();
    }

    String note() {
        // Reads the text of the notification the service posted under NOTIFICATION_ID.
        Notification n = shadowOf((NotificationManager) host.app().getSystemService(NotificationManager.class))
                .getNotification(RecordingService.NOTIFICATION_ID);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    File[] segments() {
        // Only top-level drive segments match; sentry clips in their subfolder and other names are
        // left out, and listFiles gives null if dir is not a directory.
        return dir.listFiles((d, n) -> n.matches("drive_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void recordsInDriveRotatesPausesInParkAndGuardsWithCarOff() throws Exception {
        pref("sentry_enabled", "true");
        // The one-slot array lets the anonymous receiver keep the latest status intent for the
        // checks below.
        Intent[] status = new Intent[1];
        host.app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { status[0] = i; }
        }, new IntentFilter(RecordingService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        RecordingService s = start();
        assertTrue(RecordingService.isServiceRunning());
        SimulatedCar.set("gear", 4);
        // 1.5 s covers the poll that sees gear 4 and opens the first segment.
        host.waitFor(1500);
        assertEquals("🔴 Gravando (D)", note());
        host.waitFor(1000);
        File first = segments()[0];
        long size = first.length();
        host.waitFor(1000);
        // The open segment keeps growing on disk while recording goes on.
        assertTrue(first.length() > size);

        // Backdating the segment start by three minutes makes a following poll close it and open a
        // new file, hence two segments.
        s.segmentStartTime -= 3 * 60_000L;
        host.waitFor(1500);
        assertEquals(2, segments().length);

        SimulatedCar.set("gear", 1);
        host.waitFor(1000);
        assertTrue(s.isPaused);
        // Pausing also releases the recorder.
        assertNull(s.recorder);
        assertEquals("⏸ Pausado (P P=2)", note());

        SimulatedCar.set("powerLevel", 0);
        host.waitFor(1000);
        // At power level 0 with sentry_enabled, the sentry recorder takes over, and the status
        // broadcast carries sentry=true.
        assertTrue(s.sentryRecorder.isRunning());
        assertEquals("🛡️ Sentry Ativo (carro desligado)", note());
        assertTrue(status[0].getBooleanExtra("sentry", false));

        host.startService(new Intent(host.app(), RecordingService.class).setAction(RecordingService.ACTION_STOP));
        // ACTION_STOP ends the service together with its sentry recorder.
        assertFalse(RecordingService.isServiceRunning());
        assertFalse(s.sentryRecorder.isRunning());
    }

    @Test
    public void gearRules() throws Exception {
        RecordingService s = start();
        car("gear", 4);
        assertFalse(s.isPaused);
        // recording_enabled is read on every poll: turning it off pauses recording even in gear 4.
        pref("recording_enabled", "false");
        tick();
        assertTrue(s.isPaused);
        assertEquals("⏸ Pausado (conducao desligada)", note());

        // Start and stop gear sets: R starts, P is no stop gear, N stops; a gear in both starts.
        pref("recording_enabled", "true");
        s.prefs.setStartGears(Set.of(2));
        s.prefs.setStopGears(Set.of(3));
        // With start {2} and stop {3}, gear 1 is in neither set, so recording doesn't start.
        car("gear", 1);
        assertTrue(s.isPaused);
        car("gear", 2);
        assertFalse(s.isPaused);
        // Gear 1 is not a stop gear, so recording goes on.
        car("gear", 1);
        assertFalse(s.isPaused);
        s.prefs.setStopGears(Set.of(1)); // the gear in now becomes a stop gear: the segment ends
        tick();
        assertTrue(s.isPaused);
        assertNull(s.recorder);
        // Gear 3 is a stop gear and not a start gear, so recording stays paused.
        car("gear", 3);
        assertTrue(s.isPaused);
        s.prefs.setStartGears(Set.of(3));
        // With 3 now the start gear and 1 the stop gear, going to 1 and then to 3 resumes
        // recording.
        car("gear", 1);
        car("gear", 3);
        assertFalse(s.isPaused);
    }

    @Test
    public void powerLevelRules() throws Exception {
        RecordingService s = start();
        car("gear", 4);
        // Power level 1 pauses recording even in a start gear.
        car("powerLevel", 1);
        assertTrue(s.isPaused);
        assertEquals("⏸ Standby (ACC mode)", note());

        // Continuous off: a segment with the car off, closed when power is back.
        pref("sentry_continuous_off", "true");
        // With continuous recording on, power level 0 records a segment; power level 2 then closes
        // it and releases the recorder.
        car("powerLevel", 0);
        assertFalse(s.isPaused);
        assertEquals("🔴 Gravando 24/7 (carro off)", note());
        car("powerLevel", 2);
        assertTrue(s.isPaused);
        assertNull(s.recorder);

        // Gear 0 during that segment with sentry on: sentry takes over.
        pref("sentry_enabled", "true");
        car("powerLevel", 0);
        // Gear 0 at power level 0 with sentry enabled hands over to the sentry recorder.
        car("gear", 0);
        assertTrue(s.sentryRecorder.isRunning());
        assertEquals("🛡️ Sentry Ativo (carro off)", note());

        // Safety gate: moving stops sentry at once.
        car("speed", 5);
        assertFalse(s.sentryRecorder.isRunning());
        assertEquals("⏸ Sentry parado (carro andou)", note());

        // Grace: power on while parked keeps sentry 60 s.
        SimulatedCar.set("speed", 0);
        pref("sentry_continuous_off", "false");
        tick();
        assertTrue(s.sentryRecorder.isRunning());
        // Powering on while parked sets a deadline about 60 s ahead instead of stopping at once;
        // the 57 s lower bound leaves room for elapsed time.
        car("powerLevel", 1);
        tick();
        assertTrue(s.sentryRecorder.isRunning());
        long left = s.sentryGraceStopDeadlineMs - System.currentTimeMillis();
        assertTrue(left > 57_000 && left <= 60_000);
        s.sentryGraceStopDeadlineMs -= 60_000; // the poll reads the wall clock
        // With the deadline pulled back 60 s, the next poll finds it passed and stops sentry.
        tick();
        assertFalse(s.sentryRecorder.isRunning());
        assertEquals("⏸ Sentry parado (carro ligado)", note());
    }

    @Test
    public void segmentsGoToTheFallbackWhenThePathTakesNoFile() throws Exception {
        File notADir = new File(dir.getParentFile(), "rec.txt");
        notADir.createNewFile();
        pref("storage_path_int", notADir.getPath());
        start();
        SimulatedCar.set("gear", 4);
        host.waitFor(1500);
        // A plain file at the configured path leaves no directory to make, so the segment lands
        // under rec in the app's external files directory.
        dir = new File(host.app().getExternalFilesDir(null), "rec");
        assertEquals(1, segments().length);
    }

    static File clip(File dir, String name, double gb, int daysOld) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // setLength makes the file gb × 2^30 bytes long; 0.5 gives 536870912 bytes.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength((long) (gb * (1L << 30))); // sparse: the size without the disk
        }
        // Backdated by daysOld days plus one minute, so a clip is past an age limit of exactly
        // that many days instead of sitting on its edge.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L - 60_000L);
        return f;
    }

    @Test
    public void retentionBySizeAndAge() throws Exception {
        start();
        File old = clip(dir, "drive_20250101_080000.mp4", 0, 10);
        File oldSentry = clip(dir, "sentry/sentry_20250102_080000.mp4", 0, 9);
        File a = clip(dir, "drive_20250110_080000.mp4", 0.5, 3);
        File b = clip(dir, "sentry/sentry_20250111_080000.mp4", 0.4, 2);
        File c = clip(dir, "drive_20250112_080000.mp4", 0.4, 1);
        // With cleanup off, pump deletes nothing, even though old is past 7 days and the total is
        // past 1 GB.
        pref("cleanup_enabled", "false");
        pref("max_days", "7");
        pref("max_gb", "1");
        host.pump();
        assertTrue(old.exists() && a.exists());

        pref("cleanup_enabled", "true");
        // With cleanup on, the age limit drops old (10 days) and oldSentry (9 days) from both
        // folders; the rest sums to 0.5 + 0.4 + 0.4 = 1.3 GB, over the 1 GB cap, so the oldest, a,
        // goes and 0.8 GB remain in b and c.
        host.pump();
        assertFalse(old.exists() || oldSentry.exists() || a.exists());
        assertTrue(b.exists() && c.exists());
    }
}
