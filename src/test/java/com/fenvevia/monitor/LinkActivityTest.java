/*
 * Runs LinkActivity against CloudServer: the activity fetches a pairing code and shows it, and the
 * tests claim, let expire or replace that code through the server. until() polls with waitFor(100)
 * so worker threads and the main looper both advance, for about 10 seconds at most. The server is
 * started fresh before each test, and after each one the running services are destroyed and the
 * server stopped, since a successful pairing starts CloudMonitorService.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cloud.CloudServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LinkActivity against the cloud stand-in: the whole pairing, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {
    final Host host = new Host();
    SharedPreferences prefs;

    @Before
    public void server() throws Exception {
        CloudServer.start(0);
        // The preferences where a successful pairing stores VehicleID and VehicleSecret.
        prefs = host.app().getSharedPreferences("BydMonitorPrefs", 0);
    }

    @After
    public void stop() {
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
        CloudServer.stop();
    }

    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) host.waitFor(100);
    }

    /** Waits until the screen shows a code other than old; returns it. */
    String shownCode(LinkActivity a, String old) throws Exception {
        // Waits until a code is set, differs from old and is the text on screen, so a code fetched
        // but not yet displayed is not returned.
        until(() -> a.code != null && !a.code.equals(old) && a.codeText.getText().toString().equals(a.code));
        return a.code;
    }

    LinkActivity open() throws Exception {
        return (LinkActivity) host.start(LinkActivity.class.getName());
    }

    @Test
    public void scannedCodePairsStoresCredentialsAndStartsMonitor() throws Exception {
        LinkActivity a = open();
        shownCode(a, null);
        // scan() claims the code the server issued, as a phone would, and returns the new vehicle
        // id.
        String id = CloudServer.scan();
        until(a::isFinishing);
        assertEquals(id, prefs.getString("VehicleID", null));
        // The secret stored on the device must equal the one the server keeps for that id.
        assertEquals(CloudServer.vehicles.get(id), prefs.getString("VehicleSecret", null));
        assertEquals("Veículo vinculado: " + id, ShadowToast.getTextOfLatestToast());
        assertTrue(host.services.containsKey(CloudMonitorService.class.getName()));
        // the monitor's frames get through with the stored credentials
        until(() -> CloudServer.count("/api/telemetry") > 0);
        // Proves the monitor authenticates with the stored credentials, not only that it runs.
        assertTrue(CloudServer.count("/api/telemetry") > 0);
    }

    @Test
    public void expiredOrUnknownCodeEndsPollingWithoutPairing() throws Exception {
        // A one-second lifetime makes the shown code expire during the first waits.
        CloudServer.codeTtlSeconds = 1;
        LinkActivity a = open();
        String expired = shownCode(a, null);
        until(() -> a.code == null);
        assertEquals(LinkActivity.EXPIRED, a.statusText.getText().toString());
        // An expired code removes the QR image as well as the code.
        assertNull(a.qrImage.getDrawable());
        // The server no longer accepts the expired code.
        assertNull(CloudServer.claim(expired));

        CloudServer.codeTtlSeconds = 600;
        host.click("↻ Novo código");
        shownCode(a, expired);
        // Restarting the server empties it, so the code on screen becomes unknown to it.
        CloudServer.start(0); // restarted empty: the code is unknown now
        until(() -> a.statusText.getText().toString().startsWith("O servidor não reconhece"));
        assertNull(a.code);
        // No pairing happens when the code is rejected.
        assertNull(prefs.getString("VehicleID", null));
    }

    @Test
    public void newCodeReplacesOldOne() throws Exception {
        LinkActivity a = open();
        String old = shownCode(a, null);
        host.click("↻ Novo código");
        String code = shownCode(a, old);
        assertNotEquals(old, code);
        // Asking for a new code must invalidate the old one on the server.
        assertNull(CloudServer.claim(old));
        String id = CloudServer.claim(code);
        until(a::isFinishing);
        assertEquals(id, prefs.getString("VehicleID", null));
    }
}
