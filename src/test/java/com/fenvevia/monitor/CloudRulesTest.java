/*
 * Builds one CloudMonitorService without starting it and uses it as the Context for each helper,
 * which the tests drive directly. Counter shadows TrafficStats, so a test sets the receive byte
 * count that DataUsageTracker samples. Each test works through one rule with concrete numbers.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.net.TrafficStats;

import R.DataUsageTracker;
import R.TrafficLogger;
import app.settings.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The rules the cloud jobs rest on: settings clamps, usage deltas, traffic persistence, log limits. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    final CloudMonitorService service = Robolectric.buildService(CloudMonitorService.class).get();

    @Test
    public void settingsClampAndAbrpModeFollowsSync() throws Exception {
        SettingsStore s = new SettingsStore(service);
        // intervalSec 1 rises to mqtt's floor of 2, qos 5 drops to 1, and abrp's 20 drops to 15.
        s.applySettings(new JSONObject("{mqtt:{intervalSec:1,qos:5},abrp:{mode:'always',intervalSec:20}}"));
        JSONObject o = s.toJson();
        assertEquals(2, o.getJSONObject("mqtt").getInt("intervalSec"));
        assertEquals(1, o.getJSONObject("mqtt").getInt("qos"));
        assertEquals(15, o.getJSONObject("abrp").getInt("intervalSec"));
        // A synced "once" keeps the mode; a pushed one takes it; an unknown mode is off.
        s.applySettings(new JSONObject("{sync:true,abrp:{mode:'once'},mqtt:{intervalSec:900}}"));
        assertEquals("always", s.getAbrpMode());
        assertEquals(600, s.toJson().getJSONObject("mqtt").getInt("intervalSec"));
        s.applySettings(new JSONObject("{abrp:{mode:'once'}}"));
        assertEquals("once", s.getAbrpMode());
        s.applySettings(new JSONObject("{abrp:{mode:'sometimes'}}"));
        assertEquals("off", s.getAbrpMode());
    }

    /** The process byte counter, as a run sets it. */
    @Implements(TrafficStats.class)
    public static class Counter {
        /**
         * -1 matches TrafficStats.UNSUPPORTED, so the counter reads as unavailable until a test
         * sets it.
         */
        static long rx = -1;
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }
        /**
         * Transmit stays 0, so only rx drives the deltas.
         */
        @Implementation protected static long getUidTxBytes(int uid) { return 0; }
    }

    @Test @Config(shadows = Counter.class)
    public void usageCountsOnlyDeltasBetweenValidSnapshots() {
        DataUsageTracker t = new DataUsageTracker(service);
        t.sampling = true; // data control on, as startSampler leaves it
        // 1000 is the baseline. +500 with no category goes to telemetry, and +200 goes to camera.
        // The drop to 800, the unavailable -1 and the step from -1 to 900 count nothing. 900 to
        // 1000 adds 100 to download, for 800 in all.
        long[] steps = {1000, 1500, 1700, 800, -1, 900, 1000};
        String[] cats = {null, null, "camera", "camera", null, null, "download"};
        for (int i = 0; i < steps.length; i++) {
            Counter.rx = steps[i];
            // The category set before a sample is charged with the delta that sample finds.
            t.currentCategory = cats[i];
            t.sample();
        }
        assertEquals(500, t.telemetryBytes);
        assertEquals(200, t.cameraBytes);
        assertEquals(100, t.downloadBytes);
        assertEquals(800, t.wifiBytes + t.mobileBytes);
    }

    @Test
    public void trafficPersistsWhenCrossing16KiB() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("traffic_logger", 0);
        TrafficLogger.prefs = p;
        TrafficLogger.clearAll();
        // 16000 bytes stays under 16384, and adding 0 does not cross it, so nothing is written
        // yet.
        TrafficLogger.addTraffic("/api/telemetry", 16000);
        TrafficLogger.addTraffic("/api/telemetry", 0);
        assertFalse(p.contains("/api/telemetry"));
        // 400 more crosses 16384, and the running total of 16400 is stored.
        TrafficLogger.addTraffic("/api/telemetry", 400);
        assertEquals(16400, p.getLong("/api/telemetry", 0));
    }

    @Test
    public void logTailAndTagLimits() throws Exception {
        File f = File.createTempFile("log", ".txt");
        Files.write(f.toPath(), Arrays.asList("a TAG 1", "b", "c TAG 2", "d TAG 3", "e"));
        // tailLines keeps the last two lines whatever their tag.
        assertEquals(Arrays.asList("d TAG 3", "e"), LogFiles.tailLines(f, 2));
        JSONArray a = new JSONArray();
        LogFiles.appendTaggedLines(a, f, "TAG", 2);
        // A missing file adds nothing; from the real file, only the last two TAG lines are kept.
        LogFiles.appendTaggedLines(a, new File(f + ".none"), "TAG", 2);
        assertEquals(new JSONArray(Arrays.asList("c TAG 2", "d TAG 3")).toString(), a.toString());
    }
}
