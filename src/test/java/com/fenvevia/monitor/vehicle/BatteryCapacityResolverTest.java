/*
 * Tests BatteryCapacityResolver's tiers and helpers against the simulated car and a local
 * CloudServer. Each source the test adds replaces the answer of the one before, and out-of-range
 * inputs are skipped. VinDecoder reads the model year and a capacity confidence from a VIN.
 */
package com.fenvevia.monitor.vehicle;

import static com.fenvevia.monitor.vehicle.BatteryCapacityResolver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.bydauto.SimulatedCar;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryCapacityResolverTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final BydDataReader reader = new BydDataReader(ctx);

    @After
    public void off() { SimulatedCar.reset(); CloudServer.stop(); }

    /**
     * resolve's result is cast to float so it can be compared exactly with the float literals for
     * the stored tiers.
     */
    double resolved() { return (float) resolve(ctx, reader); }

    @Test
    public void tiersInOrderWithinBounds() throws Exception {
        assertEquals(60.48, resolve(ctx, reader), 0); // nothing known
        SimulatedCar.set("highVoltage", 510.6);
        SimulatedCar.set("cellVoltAvg", 9); // out of the cell window: max is used
        SimulatedCar.set("cellVoltMax", 3.7);
        // 510.6 V divided by 3.7 V is 138 cells.
        assertEquals(71.8, resolve(ctx, reader), 0); // 138 cells
        assertEquals(138, getDetectedCells(ctx));
        SimulatedCar.set("autoType", 28);
        assertEquals(85.4, resolve(ctx, reader), 0); // local table
        CloudServer.start(0);
        runServerLookup(reader, ctx);
        // The server's 85.44 replaces the table's 85.4.
        assertEquals((float) 85.44, resolved(), 0); // the server's answer outranks the table
        SimulatedCar.set("autoType", 999);
        runServerLookup(reader, ctx); // unknown to the server: non-200 clears it
        assertEquals(-1, getServerLookup(ctx), 0);
        // With the server answer cleared and 999 unknown to the table, the cell count's 71.8 is
        // back.
        assertEquals(71.8, resolve(ctx, reader), 0);
        recordInstantEstimate(ctx, 46.2); // snaps to 44.9
        assertEquals((float) 44.9, resolved(), 0);
        setCalibrated(ctx, 50.5);
        // The calibrated 50.5 replaces the instant 44.9.
        assertEquals((float) 50.5, resolved(), 0);
        setOverride(ctx, 250); // out of bounds: ignored
        assertEquals((float) 50.5, resolved(), 0);
        setOverride(ctx, 77);
        assertEquals(77, resolved(), 0);
    }

    @Test
    public void nearestCapacityAndInstantEstimateGuards() {
        // 58.0 lies nearest 56.4, and 95.0 matches none.
        assertEquals(56.4, matchNearestCapacity(58.0), 0);
        assertEquals(-1, matchNearestCapacity(95.0), 0);
        assertEquals(87.0, mapCarTypeToCapacity("BYD Sealion 6"), 0); // as autoType 150
        double[][] remainSocWant = {{30.24, 50, 60.48}, {0, 50, -1}, {3, 5, -1}, {48, 50, -1}, {30, 14, -1}};
        for (double[] c : remainSocWant) {
            SimulatedCar.set("remainPowerEV", c[0]);
            SimulatedCar.set("soc", c[1]);
            // 30.24 kWh at 50 % gives 30.24 / 0.5 = 60.48; the other rows (no energy, 5 % SoC, and
            // an implied 96 or 214 kWh) give -1.
            assertEquals(c[2], instantEstimate(reader), 0);
        }
    }

    @Test
    public void bmsCapacityUnitGuessedFromMagnitude() {
        SimulatedCar.setText("vin", "LC0CE4CB5P0000001"); // a VIN alone never decides
        double[][] rawWant = {{60480, 60.48}, {150, 60.48}, {50, 50}, {1000, -1}, {130, -1}};
        for (double[] c : rawWant) {
            // reset clears the stored estimate, so each row starts empty.
            reset(ctx);
            SimulatedCar.set("batteryCapacity", c[0]);
            assertEquals(c[1] > 0, autoDetectCapacityFromHal(ctx, reader));
            // 60480 is read as Wh and 50 as kWh; 1000 and 130 give no detection, and the instant
            // estimate then reads -1.
            assertEquals((float) c[1], getInstantEstimate(ctx), 0);
        }
    }

    @Test
    public void vinYearCodeAndConfidence() {
        // The tenth character is the model-year code in the VIN standard's 30-year cycle: P is
        // 2023, A is 2010 and the digit 1 is 2031; O is not a year code, and a VIN that is too
        // short gives 0.
        assertEquals(2023, VinDecoder.getModelYear("LC0CE4CB5P0000001"));
        assertEquals(2010, VinDecoder.getModelYear("LC0CE4CB5A0000001"));
        assertEquals(2031, VinDecoder.getModelYear("LC0CE4CB510000001"));
        assertEquals(0, VinDecoder.getModelYear("LC0CE4CB5O0000001"));
        assertEquals(0, VinDecoder.getModelYear("LC0CE4"));
        VinDecoder.Decoded d = VinDecoder.decode("LC0CE4CB5P0000001");
        // A match on the LC0 prefix with no kWh figure gives low confidence.
        assertTrue(d.kwh < 0 && "low".equals(d.confidence) && "LC0".equals(d.matchedPrefix));
        // A VIN containing I, a letter VINs do not use, is expected to give some other confidence.
        assertFalse("low".equals(VinDecoder.decode("LC0CE4CB5P00000I1").confidence));
    }
}
