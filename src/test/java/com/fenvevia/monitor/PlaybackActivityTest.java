/*
 * Robolectric tests of the playback screen, driven through Host. The helpers write empty clip
 * files into the recording directory, with names and modified times that the screen reads, and
 * then start PlaybackActivity. The tests click texts and advance the main looper's clock to check
 * the day, hour and clip lists, play, pause and seek, the camera zoom, and the end-of-clip and
 * open-error paths. The @Before step and every helper call dir(), which rewrites the internal path
 * preference before each lookup, so files always land where the activity lists them. record, state
 * and dir are static so the launcher can call them without a test instance.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import R.RecordingPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    /**
     * A fresh Host for each test; start() and the clicks go through it, while state() reads
     * Host.last instead.
     */
    final Host host = new Host();

    /** The recording dir, pointed into the app's files (the default path is the car's storage). */
    static File dir() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingPrefs prefs = new RecordingPrefs(app);
        // commit() writes synchronously, so getRecordingDir on the next line already sees the new
        // path.
        prefs.prefs.edit().putString("storage_path_int", new File(app.getFilesDir(), "rec").getPath()).commit();
        return prefs.getRecordingDir(app);
    }

    /** A recording named as the recording service writes it, closed millis after its start. */
    public static File record(String name, int millis) throws Exception {
        File f = new File(dir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[16]);
        // The greedy regex keeps only the last 8-digit_6-digit stamp in the name, so a subfolder
        // prefix and the extension drop out; the stamp is then parsed in the default time zone.
        String stamp = name.replaceAll(".*_(\\d{8}_\\d{6}).*", "$1");
        // Modified time is start plus millis, so a clip written with 8000 reads as 8 s long; the
        // first test's seek bar max of 8000 comes from this gap.
        f.setLastModified(new SimpleDateFormat("yyyyMMdd_HHmmss").parse(stamp).getTime() + millis);
        return f;
    }

    /** Two days of recordings. */
    static void recordings() throws Exception {
        record("drive_20250301_140000.mp4", 8000);
        record("drive_20250301_143000.mp4", 8000);
        record("sentry/sentry_20250301_143512.mp4", 5000);
        record("drive_20250302_090000.mp4", 8000);
    }

    /** For the launcher: what the screen's texts don't show. */
    public static String state() {
        // Host.last is the most recent Host, so this works from a launcher call with no test
        // object.
        PlaybackActivity pa = (PlaybackActivity) Host.last.top();
        float[] v = new float[9];
        // getTransform(null) returns a new Matrix, whose nine values give the scale and the
        // translation.
        pa.textureView.getTransform(null).getValues(v);
        return "seek " + pa.seekBar.getProgress() + "/" + pa.seekBar.getMax() + ", camera " + pa.selectedCamera
                + ", zoom x" + v[Matrix.MSCALE_X] + " shift " + v[Matrix.MTRANS_X] + "," + v[Matrix.MTRANS_Y]
                + " of " + pa.textureView.getWidth() + "x" + pa.textureView.getHeight();
    }

    @Before
    public void pointDir() {
        dir();
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    PlaybackActivity start() throws Exception {
        return (PlaybackActivity) host.start(PlaybackActivity.class.getName());
    }

    @Test
    public void picksDayHourClipThenPlaysPausesSeeks() throws Exception {
        recordings();
        record("drive_20250301_150000.mp4", 8000);
        Files.write(new File(dir(), "notes.txt").toPath(), new byte[1]);
        PlaybackActivity pa = start();
        String s = host.screen();
        // Days are listed newest first: the later day's label comes before the earlier one.
        assertTrue(s, s.indexOf("02/03/2025") < s.indexOf("01/03/2025"));
        assertTrue(s, s.contains("09h (1)"));

        host.click("01/03/2025");
        s = host.screen();
        // Hours are newest first with clip counts; the 14h count of 3 includes the clip in the
        // sentry subfolder.
        assertTrue(s, s.indexOf("15h (1)") < s.indexOf("14h (3)"));
        host.click("14h");
        s = host.screen();
        // Clips are newest first, and the one from the sentry folder carries its label after the
        // time.
        assertTrue(s, s.indexOf("14:35:12 Sentinela") < s.indexOf("14:30:00") && s.indexOf("14:30:00") < s.indexOf("14:00:00"));

        host.click("14:30:00");
        assertEquals("⏸", pa.pauseButton.getText().toString());
        // The max is the clip length in ms, taken from record()'s 8000 gap.
        assertEquals(8000, pa.seekBar.getMax());
        idle(2000);
        // Two seconds of looper time move the bar to about 2000, within a 250 ms margin.
        assertEquals(2000, pa.seekBar.getProgress(), 250);

        host.click("⏸");
        idle(1000);
        assertEquals("▶", pa.pauseButton.getText().toString());
        // While paused, a further second leaves the progress where it stood.
        assertEquals(2000, pa.seekBar.getProgress(), 250);

        // Calls the listener directly with fromUser true, as a drag would, to seek to 5000 while
        // paused; one second of play after resuming gives about 6000.
        shadowOf(pa.seekBar).getOnSeekBarChangeListener().onProgressChanged(pa.seekBar, 5000, true);
        host.click("▶");
        idle(1000);
        assertEquals(6000, pa.seekBar.getProgress(), 250);
    }

    @Test
    public void cameraZoomsItsCellAndDoubleTapReturnsToGrid() throws Exception {
        record("drive_20250301_140000.mp4", 8000);
        PlaybackActivity pa = start();
        int w = pa.textureView.getWidth(), h = pa.textureView.getHeight();
        assertTrue(w > 0 && h > 0);

        host.click("Frontal");
        // Frontal selects camera 0: scale 2 with a shift of (-w, -h) shows the lower-right quarter
        // of the frame, and the grid cells are hidden.
        assertZoom(pa, 2, -w, -h);
        assertEquals(View.GONE, pa.cells[0].getVisibility());
        // Clicking a cell while zoomed returns to the grid: camera -1, identity transform, cells
        // visible again.
        pa.cells[3].performClick();
        assertEquals(-1, pa.selectedCamera);
        assertZoom(pa, 1, 0, 0);
        assertEquals(View.VISIBLE, pa.cells[0].getVisibility());

        host.waitFor(500); // the listener reads the wall clock
        // After the half-second gap, a cell click selects that cell's camera: cell 1 is camera 1,
        // shown as the upper-right quarter with a shift of (-w, 0).
        pa.cells[1].performClick();
        assertEquals(1, pa.selectedCamera);
        assertZoom(pa, 2, -w, 0);
        // the zoom holds once the player knows the video's size
        host.click("14:00:00");
        assertZoom(pa, 2, -w, 0);
    }

    static void assertZoom(PlaybackActivity pa, float scale, float dx, float dy) {
        float[] v = new float[9];
        pa.textureView.getTransform(new Matrix()).getValues(v);
        // Zero tolerance: scale and shift must be exact, which holds for these whole-number
        // values.
        assertEquals(scale, v[Matrix.MSCALE_X], 0);
        assertEquals(scale, v[Matrix.MSCALE_Y], 0);
        assertEquals(dx, v[Matrix.MTRANS_X], 0);
        assertEquals(dy, v[Matrix.MTRANS_Y], 0);
    }

    @Test
    public void emptyDirAndDayWithoutClips() throws Exception {
        PlaybackActivity pa = start();
        // With no recordings, the empty message shows and no day buttons are added.
        assertTrue(host.screen().contains("Nenhuma gravação encontrada"));
        assertEquals(0, pa.dayRow.getChildCount());

        record("drive_20250302_090000.mp4", 8000);
        File gone = record("drive_20250301_140000.mp4", 8000);
        start();
        // The file is deleted after start() has listed its day, so the day stays on screen while
        // its only clip is gone.
        gone.delete();
        host.click("01/03/2025");
        // The day's clips are read again on click, so the missing file yields the no-clip message
        // instead of a stale 14:00:00 entry.
        assertTrue(host.screen().contains("Nenhum clipe neste dia"));
        assertFalse(host.screen().contains("14:00:00"));
    }

    @Test
    public void endOfClipStopsTicker() throws Exception {
        record("drive_20250301_140000.mp4", 3000);
        PlaybackActivity pa = start();
        host.click("14:00:00");
        // Four seconds outrun the 3000 ms clip, so playback has reached its end.
        idle(4000);
        assertEquals("▶", pa.pauseButton.getText().toString());
        // Once the clip ends, the seek ticker must no longer be posted on the main handler.
        assertFalse(pa.mainHandler.hasCallbacks(pa.seekTicker));

        // A clip gone from the disk: the player can't open it and the screen says so
        new File(dir(), "drive_20250301_140000.mp4").delete();
        host.click("14:00:00");
        assertTrue(host.screen(), host.screen().contains("Erro ao abrir drive_20250301_140000.mp4"));
        // A failed open leaves no player behind.
        assertEquals(null, pa.player);
    }
}
