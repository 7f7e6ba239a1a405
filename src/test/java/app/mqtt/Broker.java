/*
 * Runs an in-process moquette MQTT broker and records what passes through it in static fields, so
 * one broker exists per JVM. start replaces any running broker, generating a self-signed PKCS12
 * keystore on first use, and accepts every login while noting it in logins. watch connects a paho
 * client that stores each received message in seen, keyed by topic, which topics and seen read
 * back; stop empties both lists.
 */
package app.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A real MQTT broker (moquette) on 127.0.0.1 for tests and runs ({@code call app.mqtt.Broker ...}):
 * start(port) (0 = free; a TLS port too, self-signed), watch(filter) keeps the last message per topic,
 * seen(topic) its text, topics() their names. logins: each connection's user:password.
 */
public final class Broker {
    public static Server server;
    public static int port, tlsPort;
    /**
     * A copy-on-write list and a concurrent map, since broker and client callback threads add to
     * them while tests read.
     */
    public static final List<String> logins = new CopyOnWriteArrayList<>();
    public static final Map<String, MqttMessage> seen = new ConcurrentHashMap<>();

    static File jks; // made once a run

    public static synchronized String start(int p) throws Exception {
        // Stopping first makes start a restart and clears earlier logins and messages.
        stop();
        if (jks == null) {
            jks = new File(Files.createTempDirectory("broker").toFile(), "broker.p12");
            Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "broker", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype",
                    "PKCS12", "-keystore", jks.getPath(), "-storepass", "secret1", "-keypass", "secret1").start();
            if (k.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        // Port 0 lets the system pick a free port for each listener; both are read back below.
        String[] kv = {"host", "127.0.0.1", "port", "" + p, "ssl_port", "0", "jks_path", jks.getPath(),
                "key_store_type", "pkcs12", "key_store_password", "secret1", "key_manager_password", "secret1",
                "persistence_enabled", "false", "telemetry_enabled", "false"}; // no telemetry: no calls home
        Properties c = new Properties();
        for (int i = 0; i < kv.length; i += 2) c.put(kv[i], kv[i + 1]);
        server = new Server();
        server.startServer(new MemoryConfig(c), null, null, (id, user, pass) -> {
            // Every login is accepted; a missing password is recorded as empty, giving "user:".
            logins.add(user + ":" + (pass == null ? "" : new String(pass)));
            return true;
        }, null);
        // netty's threads put the bound ports in the acceptor's plain HashMap a moment later; getPort() there
        // is computeIfAbsent(0), which raced those puts (ConcurrentModificationException, or a port lost as 0):
        // wait for both with reads only
        Field f = Server.class.getDeclaredField("acceptor");
        f.setAccessible(true);
        Object acceptor = f.get(server);
        f = acceptor.getClass().getDeclaredField("ports");
        f.setAccessible(true);
        Map<?, ?> ports = (Map<?, ?>) f.get(acceptor);
        // Polls at most 100 times 20 ms apart, about 2 s, then reads the ports whether or not both
        // appeared.
        for (int i = 0; i < 100 && (ports.get("TCP MQTT") == null || ports.get("SSL MQTT") == null); i++) Thread.sleep(20);
        port = server.getPort();
        tlsPort = server.getSslPort();
        return "broker on 127.0.0.1:" + port + " (TLS " + tlsPort + ")";
    }

    public static synchronized void stop() {
        if (server != null) server.stopServer();
        server = null;
        logins.clear();
        seen.clear();
    }

    /** A new client subscribes to filter (a late one gets the retained messages). */
    public static String watch(String filter) throws Exception {
        // a broker just started may drop the first connection on a loaded machine: try again
        for (int i = 0; ; i++) {
            // A fresh client id each attempt, so every watch is a new session beside earlier ones.
            MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "watch" + System.nanoTime(), new MemoryPersistence());
            try {
                c.connect();
                // Only the latest message per topic is kept; a new one replaces the old.
                c.subscribe(filter, (topic, m) -> seen.put(topic, m));
                return "watching " + filter;
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                // Five attempts 200 ms apart; the fifth failure is thrown.
                if (i == 4) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The topics seen so far, one a line. */
    public static String topics() {
        // TreeSet gives the names sorted.
        return String.join("\n", new TreeSet<>(seen.keySet()));
    }

    /** The last message seen on topic, or null. */
    public static String seen(String topic) {
        MqttMessage m = seen.get(topic);
        // The payload is decoded with the platform's default charset.
        return m == null ? null : new String(m.getPayload());
    }
}
