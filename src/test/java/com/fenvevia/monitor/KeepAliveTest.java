/*
 * Checks the keep-alive paths that bring services back: a boot broadcast to the package and a
 * direct KeepAliveJobService.onStartJob call. Host.follow takes up every service the app starts,
 * so host.services shows what ended up running; @After destroys all of them.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keep-alive: a broadcast to the manifest's KeepAliveReceiver brings the services back through keepAlive. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    final Host host = new Host();

    @After
    public void stop() {
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
    }

    @Test
    public void bootBroadcastStartsMonitorAndRecording() {
        host.app().getSharedPreferences("recording_prefs", 0).edit().putBoolean("recording_enabled", true).commit();
        // The package is set so the broadcast reaches the app's own receiver.
        host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app().getPackageName()));
        host.pump();
        assertTrue(CloudMonitorService.instance != null);
        assertTrue(RecordingService.isServiceRunning());
    }

    @Test
    public void recordingOffRestartJobStartsOnlyTheMonitor() {
        // Built outside Host, so the job service itself never enters host.services; onStartJob
        // gets null parameters.
        Robolectric.buildService(KeepAliveJobService.class).create().get().onStartJob(null);
        host.pump();
        // With recording_enabled never set, the monitor must be the only service started.
        assertEquals(Set.of(CloudMonitorService.class.getName()), host.services.keySet());
    }
}
