/*
 * Tests MqttPublisher against Broker, a real broker on a free local port, with settings in the
 * cloud's JSON shape. The first test goes through the whole path: CloudMonitorService gets
 * settings pushed from CloudServer and publishes car frames; the others build a publisher on a
 * started service's settings and feed it frames by hand. publish() clears the interval gate and
 * waits on the publisher's executor, so the following assertions see that frame's outcome.
 * Broker.seen records what arrived on watched topics, and await polls it.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.bydauto.SimulatedCar;

import app.mqtt.Broker;
import app.mqtt.MqttPublisher;

import cloud.CloudServer;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MqttPublisher fed by CloudMonitorService, against a real broker. */
@RunWith(RobolectricTestRunner.class)
public class MqttPublisherTest {
    final Host host = new Host();

    @Before
    public void broker() throws Exception {
        // Port 0 lets the broker take a free port; Broker.port then holds it.
        Broker.start(0);
    }

    @After
    public void stop() {
        for (String name : new ArrayList<>(host.services.keySet())) host.destroy(name);
        CloudServer.stop();
        Broker.stop();
        SimulatedCar.reset();
    }

    /** Integration settings as the cloud pushes them: MQTT on, at the broker, plus more. */
    static String settings(String more) {
        return "{mqtt:{enabled:true,host:'127.0.0.1',port:" + Broker.port + more + "}}";
    }

    /** Waits up to 15 s for a message on topic. */
    String await(String topic) throws Exception {
        // 150 rounds of 100 ms; returns null if nothing arrived.
        for (int i = 0; i < 150 && Broker.seen(topic) == null; i++) host.waitFor(100);
        return Broker.seen(topic);
    }

    @Test
    public void framesOfTheCarReachTheBrokerWithAvailabilityAndDiscovery() throws Exception {
        CloudServer.start(0);
        CloudServer.pair("car1", "s3cret");
        SimulatedCar.set("soc", 80);
        SimulatedCar.set("gear", 4);
        host.start(CloudMonitorService.class.getName());
        Broker.watch("ev/car1/state");
        // The settings reach the service as a push queued on the cloud, not applied directly.
        CloudServer.queue("settings", "{settings:" + settings(",baseTopic:'ev/car1'") + "}");
        JSONObject state = new JSONObject(await("ev/car1/state"));
        assertEquals(80, state.getInt("soc"));
        // The car's gear value 4 is expected to be published as "D".
        assertEquals("D", state.getString("gear"));
        Broker.seen.clear();
        Broker.watch("#"); // subscribed after they went out: only retained ones reach it
        assertEquals("online", await("ev/car1/availability"));
        // The discovery config for the soc sensor must point at the same state topic the frames go
        // to.
        JSONObject soc = new JSONObject(await("homeassistant/sensor/sentryev_car1/soc/config"));
        assertEquals("ev/car1/state", soc.getString("stat_t"));
        assertNotNull(await("homeassistant/binary_sensor/sentryev_car1/charging/config"));
    }

    /** A publisher on the service's settings, applied as the cloud does. */
    MqttPublisher publisher(String settings) throws Exception {
        CloudMonitorService svc = (CloudMonitorService) host.start(CloudMonitorService.class.getName());
        // Applied directly to the service's settings object, with no cloud involved.
        svc.settings.applySettings(new JSONObject(settings));
        return new MqttPublisher(svc.settings, null);
    }

    /** A frame past the interval gate; waits for the publisher's thread. */
    static void publish(MqttPublisher p, String gear) throws Exception {
        // Zeroing the last publish time lets the frame through the interval gate.
        p.lastPublishMs = 0;
        p.onFrame(new JSONObject().put("gear", gear).put("soc", 50));
        // Blocks until an empty task on the publisher's executor completes, which the tests take
        // as the frame's work being done.
        p.executor.submit(() -> {}).get();
    }

    @Test
    public void disabledSettingsDisconnectAndPublishNothing() throws Exception {
        // Without a baseTopic the topics fall under sentryev/car.
        MqttPublisher p = publisher(settings(""));
        Broker.watch("sentryev/#");
        publish(p, "D");
        assertEquals("online", await("sentryev/car/availability"));
        assertNotNull(await("sentryev/car/state")); // the frame goes out last: none lands after the clear
        p.settings.applySettings(new JSONObject("{mqtt:{enabled:false}}"));
        Broker.seen.clear();
        publish(p, "D");
        // Turning MQTT off drops the client, and the broker then sees availability go offline.
        assertNull(p.client);
        assertEquals("offline", await("sentryev/car/availability"));
        // Enabled again but with an empty host: the frame must not be published anywhere.
        p.settings.applySettings(new JSONObject(settings(",host:''")));
        publish(p, "D");
        assertNull(Broker.seen("sentryev/car/state"));
    }

    @Test
    public void intervalAndBackoffGateFrames() throws Exception {
        int closed;
        // A port that was free a moment ago and is now closed, so no broker listens there.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        MqttPublisher p = publisher(settings(",intervalSec:2,port:" + closed));
        publish(p, "D"); // nobody listens: 5 s of back-off
        // The refused connection counts one failure.
        assertEquals(1, p.failures);
        // 3 seconds since the last publish is past the 2 s interval, yet the back-off still holds
        // the frame.
        long then = p.lastPublishMs = System.currentTimeMillis() - 3000;
        p.onFrame(new JSONObject().put("gear", "D"));
        // The held frame leaves the last publish time unchanged.
        assertEquals(then, p.lastPublishMs);
        p.failures = 0; // parked: 6 x 2 s
        p.onFrame(new JSONObject().put("gear", "P"));
        assertEquals(then, p.lastPublishMs);
        p.onFrame(new JSONObject().put("gear", "D")); // driving: 2 s
        // Gear D is gated by the plain 2 s interval, so a frame 3 seconds after the last one is
        // published.
        assertTrue(p.lastPublishMs > then);
    }

    @Test
    public void changedSettingReconnects() throws Exception {
        MqttPublisher p = publisher(settings(",baseTopic:'a/one'"));
        Broker.watch("a/#");
        publish(p, "D");
        assertNotNull(await("a/one/state"));
        // A partial update keeps the other MQTT fields, such as enabled and host, since the
        // publisher reconnects under the new topic.
        p.settings.applySettings(new JSONObject("{mqtt:{baseTopic:'a/two'}}"));
        publish(p, "D");
        // The old base topic is marked offline and the new one online.
        assertEquals("offline", await("a/one/availability"));
        assertEquals("online", await("a/two/availability"));
        assertNotNull(await("a/two/state"));
    }

    @Test
    public void userPasswordAndTlsTrustReachTheConnection() throws Exception {
        MqttPublisher p = publisher(settings(",user:'ha',pass:'pw'"));
        publish(p, "D");
        // The broker saw exactly one login, with the configured user and password.
        assertEquals("[ha:pw]", Broker.logins.toString());
        p.settings.applySettings(new JSONObject("{mqtt:{tls:true,port:" + Broker.tlsPort + "}}"));
        publish(p, "D"); // trust-all unset: the broker's self-signed certificate is refused
        // The TLS handshake fails on the broker's self-signed certificate and counts as a failure.
        assertEquals(1, p.failures);
        // trustAll reads false when it was never set.
        assertFalse(p.settings.toJson().getJSONObject("mqtt").getBoolean("trustAll"));
        p.settings.applySettings(new JSONObject("{mqtt:{trustAll:true}}"));
        publish(p, "D");
        assertEquals(0, p.failures);
        assertTrue(p.client.getServerURI().startsWith("ssl://"));
    }
}
