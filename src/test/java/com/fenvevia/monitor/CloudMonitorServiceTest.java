package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        CloudServer.start(0);
        CloudServer.pair("car1", "s3cret");
    }

    @After
    public void stop() {
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
        CloudServer.stop();
    }

    /** Starts the service and waits for its answer to request id. */
    JSONObject answer(String id) throws Exception {
        if (host.services.isEmpty()) host.start(CloudMonitorService.class.getName());
        for (int i = 0; i < 100 && CloudServer.reply(id) == null; i++) host.waitFor(100);
        return new JSONObject(CloudServer.reply(id)).getJSONObject("result");
    }

    @Test
    public void diagnosticsRequestIsAnsweredFromReporter() throws Exception {
        JSONObject d = answer(CloudServer.queue("diagnostics"));
        assertEquals("robolectric", d.getJSONObject("device").getString("model"));
        assertEquals("com.fenvevia.monitor", d.getJSONObject("app").getString("packageName"));
        assertTrue(d.getJSONObject("config").getBoolean("vehicleIdSet"));
        assertTrue(d.getJSONArray("monitorLog").toString().contains("Monitor na nuvem iniciado"));
        assertTrue(d.getJSONObject("survival").has("probes"));
    }

    @Test
    public void pushedSettingsChangeStoreAndReadBackWithoutPassword() throws Exception {
        JSONObject s = answer(CloudServer.queue("settings", "{settings:{mqtt:{enabled:true,host:'10.0.0.5',pass:'pw'}}}"));
        assertEquals("10.0.0.5", host.app().getSharedPreferences("integrations", 0).getString("mqttHost", ""));
        assertTrue(s.getJSONObject("mqtt").getBoolean("hasPass"));
        assertFalse(s.toString().contains("pw"));
    }

    @Test
    public void dataUsageIsReportedAndReset() throws Exception {
        JSONObject before = answer(CloudServer.queue("dataUsage"));
        assertTrue(before.getJSONObject("routes").getLong("/api/requests") > 0);
        JSONObject after = answer(CloudServer.queue("dataUsage", "{reset:true}"));
        assertEquals(0, after.getJSONObject("routes").length());
        assertEquals(0, after.getJSONObject("usage").getLong("telemetry"));
    }

    @Test
    public void sentryToggleChangesPrefAndReachesServer() throws Exception {
        CloudMonitorService.notifySentryToggle(host.app(), true);
        assertTrue(host.app().getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).getBoolean("sentry_enabled", false));
        for (int i = 0; i < 50 && CloudServer.latest("/api/recording-config") == null; i++) host.waitFor(100);
        assertTrue(new JSONObject(CloudServer.latest("/api/recording-config")).getBoolean("sentryEnabled"));
    }
}
