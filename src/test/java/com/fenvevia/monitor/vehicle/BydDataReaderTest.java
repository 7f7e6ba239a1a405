/*
 * Checks BydDataReader's sentinels and its gear and power readings on the simulated car, where
 * gear codes are 1 P, 2 R, 3 N, 4 D and 0 off.
 */
package com.fenvevia.monitor.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.bydauto.SimulatedCar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import R.RecordingPrefs;

@RunWith(RobolectricTestRunner.class)
public class BydDataReaderTest {

    @After
    public void tearDown() { SimulatedCar.reset(); }

    @Test
    public void missingDeviceGivesSentinel() {
        SimulatedCar.set("gear", 4);
        SimulatedCar.set("powerLevel", 2);
        SimulatedCar.setText("vin", "TESTVIN0000000001");
        // With these two device classes unplugged their getInstance gives null, so the values set
        // above must not show through: gear and power level read -1 and the VIN null.
        SimulatedCar.unplug("BYDAutoGearboxDevice");
        SimulatedCar.unplug("BYDAutoBodyworkDevice");
        BydDataReader reader = new BydDataReader(RuntimeEnvironment.getApplication());
        assertEquals(-1, reader.getCurrentGear());
        assertEquals(-1, reader.getPowerLevel());
        assertNull(reader.getVIN());
        // The gearbox is reported as absent, not as a number.
        assertEquals("gearbox=absent", reader.dumpGearSources());
    }

    @Test
    public void gearAndPowerReadAsRecordingDefaultsUseThem() {
        BydDataReader reader = new BydDataReader(RuntimeEnvironment.getApplication());
        RecordingPrefs prefs = new RecordingPrefs(RuntimeEnvironment.getApplication());
        SimulatedCar.set("gear", 4);
        // D (4) and R (2) are among the default start gears; below, P (1) is among the default
        // stop gears.
        assertTrue(prefs.getStartGears().contains(reader.getCurrentGear()));
        SimulatedCar.set("gear", 2);
        assertTrue(prefs.getStartGears().contains(reader.getCurrentGear()));
        SimulatedCar.set("gear", 1);
        assertTrue(prefs.getStopGears().contains(reader.getCurrentGear()));
        SimulatedCar.set("gear", 0);
        SimulatedCar.set("powerLevel", 0);
        // Off reads 0, not the -1 of a missing device.
        assertEquals(0, reader.getCurrentGear());
        assertEquals(0, reader.getPowerLevel());
        assertEquals("gearbox=0", reader.dumpGearSources());
    }
}
