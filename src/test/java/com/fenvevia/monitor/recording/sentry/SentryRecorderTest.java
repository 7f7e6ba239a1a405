/*
 * Runs SentryRecorder on the host's camera and codec, with radar proximity as the trigger. It
 * checks that only a zone left enabled in recording_prefs writes a clip to rec/sentry under the
 * files dir.
 */
package com.fenvevia.monitor.recording.sentry;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.bydauto.SimulatedCar;

import com.fenvevia.monitor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SentryRecorderTest {

    /** Sentry on the AVM cameras' stand-in; a radar proximity in zone `zone` (60 cm at most counts). */
    static File[] run(Host host, int zone) throws Exception {
        // Each run starts from a reset car, so the radar value from the run before does not carry
        // over.
        SimulatedCar.reset();
        SentryRecorder r = new SentryRecorder(host.app());
        assertTrue(r.start());
        // Waits up to 5 s for 15 buffered frames, so frames from before the trigger exist.
        for (int i = 0; i < 50 && r.buffer.getFrameCount() < 15; i++) host.waitFor(100);
        SimulatedCar.set("radar" + zone, 40);
        // Gives the recorder 600 ms to act on the proximity before it is stopped.
        host.waitFor(600);
        r.stop();
        File[] clips = new File(host.app().getFilesDir(), "rec/sentry").listFiles();
        // listFiles gives null when the folder does not exist, as it does after a run that wrote
        // nothing.
        return clips == null ? new File[0] : clips;
    }

    @Test
    public void proximityInAnEnabledZoneWritesTheBufferedClip() throws Exception {
        Host host = new Host();
        host.app().getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).edit()
                .putString("storage_path_int", new File(host.app().getFilesDir(), "rec").getPath())
                .putBoolean("prox_enabled", true).putBoolean("prox_zone_5", false).commit();
        // Zone 5 is disabled, so no clip is written; the same host then runs zone 2, so exactly
        // one file proves zone 2 wrote it.
        assertEquals(0, run(host, 5).length);
        File[] clips = run(host, 2);
        assertEquals(1, clips.length);
        assertTrue(clips[0].getName().matches("sentry_\\d{8}_\\d{6}\\.mp4"));
        // the host's codec passes each picture's first 512 bytes through: 15 frames came before
        assertTrue(clips[0].length() >= 15 * 512);
    }
}
