/*
 * Drives TripTracker with JSON car frames at chosen timestamps and checks the trip and charge
 * records it hands to its close callback. Each test gets a fresh RecordDatabase and a tracker for
 * car1 whose callback appends to closed, so records arrive there in closing order. drive and trip
 * feed frames five seconds apart and then close the trip, while charge seeds and closes a charge
 * session. The last test rebuilds the tracker over the same database to show that open sessions
 * are reloaded and that closeStaleSessions closes old ones.
 */
package app.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripTrackerTest {
    final RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication());
    final List<JSONObject> closed = new ArrayList<>();
    /**
     * The callback is the only way records reach the test; closed.get(0) is the first record
     * closed since closed was last cleared.
     */
    TripTracker tracker = new TripTracker("car1", db, closed::add);

    @After
    public void close() { db.close(); }

    /** Feeds one frame every 5 s from t = 0 and returns the last frame's time. */
    long drive(String... frames) throws Exception {
        long t = 0;
        // t is advanced before each call, so the first frame lands at 5000 ms and three frames end
        // at 15000 ms.
        for (String f : frames) tracker.updateTrip(new JSONObject(f), t += 5000);
        return t;
    }

    JSONObject trip(String... frames) throws Exception {
        tracker.closeTrip(drive(frames));
        // Null means closing the trip handed nothing to the callback, which is how a discarded
        // trip shows.
        return closed.isEmpty() ? null : closed.get(0);
    }

    @Test
    public void distanceSourceOrder() throws Exception {
        // journeyKm, odo and a GPS leg all change here; journeyKm 10 to 12 wins with 2.0 km over
        // odo's 5 km and the GPS leg.
        JSONObject t = trip("{gear:D,journeyKm:10,odo:100}", "{gear:D,journeyKm:12,odo:105,lat:0,lng:0}",
                "{gear:D,lat:0.01,lng:0}");
        assertEquals("journey", t.getString("distSrc"));
        assertEquals(2.0, t.getDouble("distanceKm"), 0);
        closed.clear();
        // Without journeyKm, the GPS leg from lat 0 to 0.01 at lng 0, about 1.11 km, is taken over
        // odo's 5 km and read back as 1.1.
        t = trip("{gear:D,odo:100}", "{gear:D,odo:105,lat:0,lng:0}", "{gear:D,lat:0.01,lng:0}");
        assertEquals("gps", t.getString("distSrc"));
        assertEquals(1.1, t.getDouble("distanceKm"), 0);
        closed.clear();
        // With neither journeyKm nor two GPS fixes, the odo difference 105 - 100 gives 5.0.
        t = trip("{gear:D,odo:100}", "{gear:D,odo:105}");
        assertEquals("odo", t.getString("distSrc"));
        assertEquals(5.0, t.getDouble("distanceKm"), 0);
        // A closed trip leaves no open trip session but stays in the database among the unsynced
        // records.
        assertTrue(db.loadOpenSession("trip") == null && !db.loadUnsynced().isEmpty());
    }

    @Test
    public void manoeuvreIsDiscardedUnlessItUsedEnergy() throws Exception {
        // Reverse frames that move the odometer but carry no power are dropped entirely: no
        // callback, nothing unsynced, no open session.
        assertNull(trip("{gear:R,speed:5}", "{gear:R,speed:5,odo:100}"));
        assertTrue(db.loadUnsynced().isEmpty() && db.loadOpenSession("trip") == null);
        // One frame at 150 kW, 5 s after the first, integrates to 150 × 5 / 3600 ≈ 0.208 kWh, kept
        // as 0.21, so this manoeuvre is kept at 0 km.
        JSONObject t = trip("{gear:R,speed:5}", "{gear:R,powerKw:150}");
        assertEquals(0.0, t.getDouble("distanceKm"), 0);
        assertEquals(0.21, t.getDouble("kwhNet"), 0);
    }

    @Test
    public void idleClosesAfter45sInParkAnd180sElsewhere() throws Exception {
        long t = drive("{gear:D,journeyKm:1}", "{gear:D,journeyKm:3}", "{gear:P}");
        // The first P frame is at t; a P frame exactly 45 s later keeps the trip open, one a
        // millisecond later closes it, and endTs is t rather than the closing frame's time.
        tracker.updateTrip(new JSONObject("{gear:P}"), t + 45_000);
        assertTrue(closed.isEmpty());
        tracker.updateTrip(new JSONObject("{gear:P}"), t + 45_001);
        assertEquals(t, closed.get(0).getLong("endTs"));

        tracker.updateTrip(new JSONObject("{gear:D,journeyKm:3}"), t += 10_000);
        tracker.updateTrip(new JSONObject("{gear:N,journeyKm:4}"), t += 5000);
        // In N the window runs 180 s from the N frame at t, so t + 180000 closes nothing and t +
        // 180001 closes the second trip at t.
        tracker.updateTrip(new JSONObject("{gear:N}"), t + 180_000);
        assertEquals(1, closed.size());
        tracker.updateTrip(new JSONObject("{gear:N}"), t + 180_001);
        assertEquals(t, closed.get(1).getLong("endTs"));
        // power off closes at once
        tracker.updateTrip(new JSONObject("{gear:D,journeyKm:4}"), t += 200_000);
        tracker.updateTrip(new JSONObject("{gear:D,journeyKm:5,accLevel:0}"), t += 5000);
        assertEquals(t, closed.get(2).getLong("endTs"));
    }

    /** A charge of soc 50 -> 70 over an hour on a 60 kWh pack, 1 kWh integrated: the estimate is 12 kWh. */
    JSONObject charge(double peakKw) throws Exception {
        closed.clear();
        tracker.updateCharge(new JSONObject("{chargeState:1,soc:50,batteryCapacityKwh:60}"), 0);
        // Sets the session's end soc, integrated energy and peak directly, so closeCharge sees a
        // known state without frames being fed.
        tracker.currentCharge.put("socEnd", 70).put("energyKwh", 1.0).put("peakKw", peakKw);
        tracker.closeCharge(3_600_000);
        return closed.get(0);
    }

    @Test
    public void chargeEnergyFromSocTimesCapacityWithinPeakBound() throws Exception {
        JSONObject c = charge(11);
        // With peakKw 11 the 12 kWh soc estimate replaces the integrated 1 kWh and is flagged;
        // avgKw is 12 kWh over one hour.
        assertEquals(12.0, c.getDouble("energyKwh"), 0);
        assertTrue(c.getBoolean("energyEstimated"));
        assertEquals(12.0, c.getDouble("avgKw"), 0);
        // At a 2 kW peak the estimate is rejected: the integrated 1 kWh stays, with no flag, and
        // socDelta still records 70 - 50.
        c = charge(2);
        assertEquals(1.0, c.getDouble("energyKwh"), 0);
        assertFalse(c.has("energyEstimated"));
        assertEquals(20, c.getInt("socDelta"));
    }

    @Test
    public void chargeEnergyIntegratesFramesOneSecondApart() throws Exception {
        // 601 frames from 0 to 600 s at 7 kW integrate to 7 × 600 / 3600 ≈ 1.167 kWh, read back as
        // 1.17.
        for (int s = 0; s <= 600; s++) tracker.updateCharge(new JSONObject("{chargeState:1,chargeWallKw:7}"), s * 1000L);
        tracker.closeCharge(600_000);
        assertEquals(1.17, closed.get(0).getDouble("energyKwh"), 0); // 7 kW for 10 min
    }

    @Test
    public void openSessionsResumeFromDatabaseAndStaleOnesClose() throws Exception {
        // Leaves a trip open with journeyKm 1 to 2, last frame at 10000 ms, and a charge opened at
        // 10000 ms, for the next tracker to load.
        drive("{gear:D,journeyKm:1}", "{gear:D,journeyKm:2}");
        tracker.updateCharge(new JSONObject("{chargeState:1,soc:40}"), 10_000);
        String tripId = tracker.currentTrip.getString("id");

        // restart within 5 min: both resume and the trip goes on under the same id
        tracker = new TripTracker("car1", db, closed::add);
        assertNotNull(tracker.currentCharge);
        // At 200000 ms both sessions are 190 s old, under the limit, so neither closes.
        tracker.closeStaleSessions(200_000);
        tracker.updateTrip(new JSONObject("{gear:D,journeyKm:3}"), 200_000);
        assertEquals(tripId, tracker.currentTrip.getString("id"));
        tracker.saveRecord(tracker.currentTrip);

        // restart after more than 5 min: closed at their own lastTs
        tracker = new TripTracker("car1", db, closed::add);
        // At 600000 ms the trip is 400 s past its lastTs and the charge 590 s past its own, so
        // both close, trip first, and the trip's distance is journeyKm 3 - 1 = 2.0.
        tracker.closeStaleSessions(600_000);
        assertEquals(2, closed.size());
        assertEquals(200_000, closed.get(0).getLong("endTs"));
        assertEquals(2.0, closed.get(0).getDouble("distanceKm"), 0);
        assertEquals(10_000, closed.get(1).getLong("endTs"));
        assertNull(db.loadOpenSession("trip"));
        assertNull(db.loadOpenSession("charge"));
    }
}
