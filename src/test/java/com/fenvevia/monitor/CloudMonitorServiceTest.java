/*
 * Runs CloudMonitorService against an in-process CloudServer and SimulatedCar, then checks what
 * the service posts and how it answers queued requests. Each test starts the server, pairs car1,
 * and afterwards tears down every started service, the server and the car state. answer starts the
 * service once, polls for the reply to a request id and returns its result, so all requests a test
 * queues are served by one running service. The tests cover telemetry frames, diagnostics, pushed
 * settings, data-usage counters, the data-control buttons and sentry notices.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.bydauto.SimulatedCar;
import android.location.Location;
import android.location.LocationManager;

import cloud.CloudServer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudMonitorService against the cloud stand-in: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class CloudMonitorServiceTest {
    final Host host = new Host();

    @Before
    public void server() throws Exception {
        // Port 0 lets the system pick a free port.
        CloudServer.start(0);
        CloudServer.pair("car1", "s3cret");
    }

    @After
    public void stop() {
        // Iterates over a copy, so destroying services can change host.services without disturbing
        // the loop.
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
        CloudServer.stop();
        SimulatedCar.reset();
    }

    /** Starts the service and waits for its answer to request id. */
    JSONObject answer(String id) throws Exception {
        // Only the first call starts the service; later calls reuse it.
        if (host.services.isEmpty()) host.start(CloudMonitorService.class.getName());
        // Polls for up to 100 × 100 ms until the reply for that id appears.
        for (int i = 0; i < 100 && CloudServer.reply(id) == null; i++) host.waitFor(100);
        return new JSONObject(CloudServer.reply(id)).getJSONObject("result");
    }

    @Test
    public void frameReachesServerWithCarValues() throws Exception {
        // gear 4 is sent as "D", and 400 V × 50 A = 20000 W appears as powerKw 20.0.
        SimulatedCar.set("gear", 4);
        SimulatedCar.set("soc", 81);
        SimulatedCar.set("highVoltage", 400);
        SimulatedCar.set("highCurrent", 50);
        SimulatedCar.set("odo", 12345.6);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        // The GPS fix is set before the service starts, so the first frame can carry lat -23.5.
        shadowOf(host.app().getSystemService(LocationManager.class)).simulateLocation(here);
        host.start(CloudMonitorService.class.getName());
        // Waits up to five seconds for the first telemetry post.
        for (int i = 0; i < 50 && CloudServer.count("/api/telemetry") == 0; i++) host.waitFor(100);
        JSONObject f = new JSONObject(CloudServer.latest("/api/telemetry"));
        assertEquals("D", f.getString("gear"));
        assertEquals(81, f.getDouble("soc"), 0);
        assertEquals(20.0, f.getDouble("powerKw"), 0);
        assertEquals(12345.6, f.getDouble("odo"), 0);
        assertEquals(-23.5, f.getDouble("lat"), 0);
    }

    @Test
    public void diagnosticsRequestIsAnsweredFromReporter() throws Exception {
        JSONObject d = answer(CloudServer.queue("diagnostics"));
        assertEquals("robolectric", d.getJSONObject("device").getString("model"));
        assertTrue(d.getJSONObject("config").getBoolean("vehicleIdSet"));
        assertTrue(d.getJSONArray("monitorLog").toString().contains("Monitor na nuvem iniciado"));
    }

    @Test
    public void pushedSettingsChangeStoreAndReadBackWithoutPassword() throws Exception {
        JSONObject s = answer(CloudServer.queue("settings", "{settings:{mqtt:{host:'127.0.0.1',pass:'pw'}}}"));
        assertEquals("127.0.0.1", host.app().getSharedPreferences("integrations", 0).getString("mqttHost", ""));
        assertTrue(s.getJSONObject("mqtt").getBoolean("hasPass"));
        assertFalse(s.toString().contains("pw"));
    }

    @Test
    public void dataUsageIsReportedAndReset() throws Exception {
        // Both requests are queued before the service starts, so the report is served before the
        // reset.
        String report = CloudServer.queue("dataUsage"), reset = CloudServer.queue("dataUsage", "{reset:true}");
        long before = traffic();
        JSONObject r = answer(report);
        assertTrue(r.getJSONObject("routes").getLong("/api/requests") > 0);
        // The frame and the request poll moved the platform's counters by what the server counted
        long metered = r.getJSONObject("usage").getLong("telemetry");
        // The metered telemetry bytes are positive and no more than the raw bytes the server read
        // and wrote meanwhile, and wifi plus mobile accounts for all of them.
        assertTrue(metered > 0 && metered <= traffic() - before);
        assertEquals(metered, r.getJSONObject("usage").getLong("wifi") + r.getJSONObject("usage").getLong("mobile"));
        JSONObject after = answer(reset);
        // After the reset the route table is empty and the telemetry counter is back to 0.
        assertEquals(0, after.getJSONObject("routes").length());
        assertEquals(0, after.getJSONObject("usage").getLong("telemetry"));
    }

    long traffic() {
        return CloudServer.bytesRead.get() + CloudServer.bytesWritten.get();
    }

    @Test
    public void dataControlButtonsHoldAndResumeTheCounters() throws Exception {
        answer(CloudServer.queue("dataUsage"));
        host.start(ControlsActivity.class.getName());
        // Disabling data control freezes the usage counters, though real traffic goes on.
        host.click("🚫 DESAB. CONTROLE DADOS");
        // off is the telemetry counter right after disabling; carried is the server's raw traffic
        // at that point.
        long off = answer(CloudServer.queue("dataUsage")).getJSONObject("usage").getLong("telemetry"), carried = traffic();
        JSONObject still = answer(CloudServer.queue("dataUsage")).getJSONObject("usage");
        // Another round trip moved real bytes, yet telemetry still equals off.
        assertTrue(traffic() > carried);
        assertEquals(off, still.getLong("telemetry"));
        host.click("✅ ATIVAR CONTROLE DADOS");
        // Re-enabling resumes counting, so the next report exceeds off.
        assertTrue(answer(CloudServer.queue("dataUsage")).getJSONObject("usage").getLong("telemetry") > off);
    }

    @Test
    public void sentryToggleChangesPrefAndReachesServer() throws Exception {
        // Stores the recording prefs that each config post must carry along with the sentry flag.
        host.app().getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).edit().putInt("resolution_mode", 1)
                .putInt("drive_bitrate_mbps", 12).putInt("max_gb", 16).putInt("max_days", 10).commit();
        // Back to back: the notices reach the server in order, so the last one holds the pref
        for (boolean on : new boolean[] {true, false, true, false, true}) CloudMonitorService.notifySentryToggle(host.app(), on);
        assertTrue(host.app().getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).getBoolean("sentry_enabled", false));
        // Waits until all five notices, one post each, have arrived; the latest is the fifth,
        // which is true.
        for (int i = 0; i < 50 && CloudServer.count("/api/recording-config") < 5; i++) host.waitFor(100);
        JSONObject c = new JSONObject(CloudServer.latest("/api/recording-config"));
        assertTrue(c.getBoolean("sentryEnabled"));
        // Joins the four values so that one assertion checks them all against the prefs stored
        // above.
        assertEquals("1 12 16 10", c.getInt("resolutionMode") + " " + c.getInt("driveBitrateMbps") + " " + c.getInt("maxGb") + " " + c.getInt("maxDays"));
    }
}
