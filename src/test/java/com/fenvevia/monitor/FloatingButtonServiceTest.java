/*
 * Starts FloatingButtonService through Host with a position pre-stored in the floating_button
 * preferences, then drives its overlay window by simulated touches. Dragging past the touch slop
 * moves the button and saves the new spot, while a touch within the slop acts as a tap and toggles
 * the panel. The panel's toggles write the recording preferences and post to CloudServer, and an
 * open panel collapses after PANEL_TIMEOUT_MS. The tests read s.mode: 2 goes with an open panel
 * and 1 with a collapsed one, as the timeout test shows. @After destroys the service and stops
 * CloudServer so each test starts with no overlay and no server.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import cloud.CloudServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import R.FloatingButtonTask;

/** The floating button through the real service and its overlay window: one test a job, then the clamps. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonServiceTest {
    final Host host = new Host();
    FloatingButtonService s;

    SharedPreferences saved() {
        return host.app().getSharedPreferences("floating_button", 0);
    }

    void start(int x, int y) throws Exception {
        // Committed before the service starts, so its creation already sees the stored spot.
        saved().edit().putInt("x", x).putInt("y", y).commit();
        // Host.start pumps the main looper, so the overlay is added by the time this returns.
        s = (FloatingButtonService) host.start(FloatingButtonService.class.getName());
    }

    @After
    public void stop() {
        host.destroy(FloatingButtonService.class.getName());
        CloudServer.stop();
    }

    @Test
    public void buttonIsAddedAtTheSavedSpot() throws Exception {
        start(40, 60);
        // Exactly one overlay window, the button's own.
        assertEquals(List.of(s.buttonView), host.overlays());
        assertEquals(40, s.layoutParams.x);
        assertEquals(60, s.layoutParams.y);
        assertTrue(host.screen().contains("⏹ Parado"));
    }

    @Test
    public void dragMovesAndSavesTapWithinSlopDoesNot() throws Exception {
        start(40, 60);
        // A 2,3 pixel move stays within the slop: the position stays at 40,60 and the gesture
        // counts as a tap that opens the panel (mode 2).
        host.drag("⏹", 2, 3);
        assertEquals(40, s.layoutParams.x);
        assertEquals(60, saved().getInt("y", 0));
        assertEquals(2, s.mode);
        // Past the slop the offset is applied and stored: x 40+100 = 140, y 60+50 = 110.
        host.drag("⏹", 100, 50);
        assertEquals(140, s.layoutParams.x);
        assertEquals(140, saved().getInt("x", 0));
        assertEquals(110, saved().getInt("y", 0));
    }

    @Test
    public void tapOpensAndClosesThePanel() throws Exception {
        start(0, 0);
        assertEquals(View.GONE, s.panelView.getVisibility());
        host.drag("⏹", 0, 0);
        assertEquals(View.VISIBLE, s.panelView.getVisibility());
        host.drag("⏹", 0, 0);
        assertEquals(View.GONE, s.panelView.getVisibility());
    }

    @Test
    public void panelTogglesFlipPrefsAndReachTheCloud() throws Exception {
        // Port 0 lets the server take any free port; pairing gives the service credentials for its
        // calls.
        CloudServer.start(0);
        CloudServer.pair("car1", "s3cret");
        start(0, 0);
        host.drag("⏹", 0, 0);
        host.click("🛡 Sentry: desligado");
        // Waits up to about 5 seconds for the first recording-config post before the second click,
        // so the later count of 2 means both toggles were sent.
        for (int i = 0; i < 50 && CloudServer.count("/api/recording-config") == 0; i++) host.waitFor(100);
        host.click("🎥 Gravação: desligada");
        for (int i = 0; i < 50 && CloudServer.count("/api/recording-config") < 2; i++) host.waitFor(100);
        SharedPreferences p = host.app().getSharedPreferences("recording_prefs", 0);
        assertTrue(p.getBoolean("sentry_enabled", false) && p.getBoolean("recording_enabled", false));
        // latest() gives the body of the most recent post, which must carry both flags switched
        // on.
        JSONObject sent = new JSONObject(CloudServer.latest("/api/recording-config"));
        assertTrue(sent.getBoolean("sentryEnabled") && sent.getBoolean("recordingEnabled"));
        // Both relabelled toggles must be adjacent in the screen dump, because screen() lists
        // texts in view order.
        assertTrue(host.screen().contains("🛡 Sentry: ligado\n[TextView] 🎥 Gravação: ligada"));
    }

    @Test
    public void openPanelCollapsesByItself() throws Exception {
        start(0, 0);
        host.drag("⏹", 0, 0);
        // Idling 100 ms short of the timeout leaves the panel open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FloatingButtonService.PANEL_TIMEOUT_MS - 100));
        assertEquals(2, s.mode);
        // 200 ms more passes the timeout by 100 ms, so the panel collapses on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, s.mode);
        assertEquals(View.GONE, s.panelView.getVisibility());
    }

    @Test
    public void recordingStatusBroadcastRedrawsTheButton() throws Exception {
        start(0, 0);
        // Starting RecordingService must redraw the button face through its status broadcast,
        // without any touch.
        host.start(RecordingService.class.getName());
        assertEquals("⏺ Gravando", s.faceView.getText().toString());
        host.app().stopService(new Intent(host.app(), RecordingService.class));
        // pump() lets the stop reach the service and the resulting broadcast reach the button
        // before the face is read.
        host.pump();
        assertEquals("⏹ Parado", s.faceView.getText().toString());
    }

    @Test
    public void buttonIsKeptOnScreenAndPinnedToZeroWhenLarger() throws Exception {
        // 5000,5000 lies off any screen; the configuration change makes the service clamp its
        // position.
        start(5000, 5000);
        DisplayMetrics d = s.getResources().getDisplayMetrics();
        s.onConfigurationChanged(new Configuration());
        host.pump();
        // Clamped so the button's right and bottom edges meet the screen edge: x = screen width
        // minus button width.
        assertEquals(d.widthPixels - s.buttonView.getWidth(), s.layoutParams.x);
        assertEquals(d.heightPixels - s.buttonView.getHeight(), s.layoutParams.y);
        // Laying the button out 10 pixels larger than the screen makes width minus button width
        // negative.
        s.buttonView.layout(0, 0, d.widthPixels + 10, d.heightPixels + 10);
        // The task is run directly rather than waited for on the looper.
        new FloatingButtonTask(s, 0).run();
        // A negative limit is pinned to 0 instead of placing the button off the left or top edge.
        assertEquals(0, s.layoutParams.x);
        assertEquals(0, s.layoutParams.y);
    }
}
