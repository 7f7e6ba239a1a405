/*
 * Starts BydDaemon in a Host with fixed car readings and reads its loopback stream on port 18888,
 * where it sends one JSON line of those readings about once a second. The test passes when one of
 * the first eleven lines equals the expected one.
 */
package com.fenvevia.monitor.daemon;

import static org.junit.Assert.assertEquals;

import android.hardware.bydauto.SimulatedCar;

import com.fenvevia.monitor.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class BydDaemonTest {

    // Another test class may leave a device unplugged in this shared sandbox.
    @Before
    public void setUp() { SimulatedCar.reset(); }

    @Test
    public void streamsTheCarsReadings() throws Exception {
        SimulatedCar.set("highVoltage", 402.5);
        SimulatedCar.set("highCurrent", -12.3);
        SimulatedCar.set("battery12v", 13.8);
        SimulatedCar.set("outsideTemp", 21);
        SimulatedCar.set("soh", 97);
        SimulatedCar.set("soc", 81.5);
        SimulatedCar.set("motorRpm", 3200);
        new Host().start(BydDaemon.class.getName());

        // The comparison is on the whole string, so key order counts, and whole numbers such as 21
        // and 3200 are expected without a decimal part.
        String want = "{\"hv\":402.5,\"hc\":-12.3,\"v12\":13.8,\"temp\":21,\"soh\":97,\"soc\":81.5,\"rpm\":3200}";
        Socket s = null;
        // The port is BydDaemon's own; its server comes up a moment after main starts.
        for (int i = 0; i < 50 && s == null; i++) {
            // Up to 50 tries 200 ms apart, about 10 s in all; if none connects, s stays null and
            // the test fails on getInputStream.
            try { s = new Socket(InetAddress.getLoopbackAddress(), 18888); } catch (ConnectException e) { Thread.sleep(200); }
        }
        // A line a second; the first may come before the first collection.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            String line = in.readLine();
            // Reads the first line plus up to ten more.
            for (int i = 0; i < 10 && !want.equals(line); i++) line = in.readLine();
            assertEquals(want, line);
        }
    }
}
