/*
 * Drives CloudMonitorService through one drive and one charge, using the simulated car,
 * Robolectric's simulated locations and a local CloudServer. It then checks the trip and charge
 * sessions the server received and the battery capacity in its telemetry frames. Setup stops the
 * service's own worker thread, so every step happens in tick(). Each tick moves Robolectric's
 * clock, sets car values and runs one service step, in that order. The durations and energies
 * checked below therefore come from the clock the test moves, never from real time passing.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.bydauto.SimulatedCar;
import android.location.Location;
import android.location.LocationManager;

import cloud.CloudServer;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Trips, charges and the battery capacity through CloudMonitorService, the stand-in car and cloud. */
@RunWith(RobolectricTestRunner.class)
// instrumented, so the trip tracker's and the battery code's clock is the one the test moves
@Config(instrumentedPackages = {"app.trip", "com.fenvevia.monitor.vehicle"})
public class TripsAndCapacityTest {
    final Host host = new Host();
    CloudMonitorService svc;

    @Before
    public void start() throws Exception {
        // Starts the clock an hour in, so the first tick does not happen at time zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        CloudServer.start(0);
        CloudServer.pair("car1", "s3cret");
        svc = (CloudMonitorService) host.start(CloudMonitorService.class.getName());
        // the test drives the timer itself
        svc.running = false;
        // interrupt wakes the worker if it is sleeping, and join waits until it has ended, so no
        // background step can run alongside tick().
        svc.worker.interrupt();
        svc.worker.join();
    }

    @After
    public void stop() {
        // The names are copied first because destroy may change host.services while the loop walks
        // it; the server and the car are then reset so the next test starts empty.
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
        CloudServer.stop();
        SimulatedCar.reset();
    }

    /** Moves the clock, sets car values (key, value, ...) and runs one timer step. */
    void tick(int seconds, Object... kv) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Values are set after the clock has moved, so the step that follows reads them at the new
        // time.
        for (int i = 0; i < kv.length; i += 2) SimulatedCar.set((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        svc.tick();
    }

    JSONObject session(String type) throws Exception {
        // Returns the first session of that type in the server's map, or null when none has come
        // in yet.
        for (JSONObject s : CloudServer.sessions.values()) if (type.equals(s.getString("type"))) return s;
        return null;
    }

    double capacityInLastFrame() throws Exception {
        return new JSONObject(CloudServer.latest("/api/telemetry")).getDouble("batteryCapacityKwh");
    }

    @Test
    public void tripAndChargeReachServer() throws Exception {
        LocationManager lm = host.app().getSystemService(LocationManager.class);
        // 400 V at 50 A is 20 kW.
        tick(0, "powerLevel", 2, "gear", 4, "speed", 40, "journeyKm", 10, "soc", 80, "highVoltage", 400, "highCurrent", 50);
        for (int i = 1; i <= 12; i++) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(-23.5 + i * 0.0015);
            here.setLongitude(-46.6);
            shadowOf(lm).simulateLocation(here);
            // journeyKm rises by 1/6 km per 10 s tick, reaching 12 km after twelve ticks, which is
            // the 2.0 km distance asserted below.
            tick(10, "journeyKm", 10 + i / 6.0);
        }
        tick(10, "gear", 1, "speed", 0, "highCurrent", 0);
        tick(5, "powerLevel", 0);
        JSONObject trip = session("trip");
        assertEquals("journey", trip.getString("distSrc"));
        assertEquals(2.0, trip.getDouble("distanceKm"), 0);
        // 0.67 matches 20 kW over the 120 s of ticks that still read 50 A: 20 × 120 / 3600 =
        // 0.667.
        assertEquals(0.67, trip.getDouble("kwhNet"), 0);
        // 130 s runs from the first tick to the one that shifts to gear 1; the 5 s before power
        // off are not counted.
        assertEquals(130, trip.getLong("durationSeconds"));
        assertEquals(40, trip.getInt("maxSpeedKmh"));

        // 11 kW for an hour, SoC 50 -> 70 on the 60.48 kWh the car gives no better figure for
        tick(60, "chargeState", 1, "chargeWallPower", 11, "soc", 50);
        // Twelve 300 s steps make the hour, and SoC climbs by 20/12 % per step to reach 70.
        for (int i = 1; i <= 12; i++) tick(300, "soc", 50 + i * 20 / 12.0);
        tick(0, "chargeState", 0, "chargeWallPower", 0);
        tick(120, "soc", 70);
        // 120 s after chargeState went back to 0, the charge session is still not on the server;
        // one second more and it is.
        assertEquals(null, session("charge"));
        tick(1);
        JSONObject charge = session("charge");
        // 11 kW for 1 h is 11 kWh.
        assertEquals(11.0, charge.getDouble("energyKwh"), 0.05); // rounded at each step
        assertEquals(20, charge.getInt("socDelta"));
        assertEquals(3600, charge.getLong("durationSeconds"));
        // the measured charge calibrates the capacity in the next frames: kWh / 20 % x 100
        tick(5);
        // 11 kWh over 20 % gives 55 kWh, which is energyKwh × 5.
        assertEquals(charge.getDouble("energyKwh") * 5, capacityInLastFrame(), 0.001);
        // No record is left unsent, so both sessions went out.
        assertEquals(0, svc.records.loadUnsynced().size());
    }

    @Test
    public void capacityFromCarInFrames() throws Exception {
        tick(0);
        // 60.48 is the figure used when nothing is known from the car.
        assertEquals(60.48, capacityInLastFrame(), 0);
        tick(5, "highVoltage", 510.6, "cellVoltAvg", 3.7);
        // 510.6 V divided by 3.7 V per cell is 138 cells, which gives 71.8.
        assertEquals(71.8, capacityInLastFrame(), 0);
        tick(5, "autoType", 40);
        // With autoType 40 set the frame goes back to 60.48, so that source outranks the cell
        // count.
        assertEquals(60.48, capacityInLastFrame(), 0);

        // Volts but no current reading: powerKw is the SoC trend's (1 % in 6 min), not volts x -1
        for (int soc = 80; soc >= 78; soc--) tick(360, "soc", soc);
        // SoC falls 1 % per 360 s tick, which is 10 %/h; 10 % of 60.48 is 6.048 kW.
        assertEquals(60.48 / 10, new JSONObject(CloudServer.latest("/api/telemetry")).getDouble("powerKw"), 0.01);
    }
}
