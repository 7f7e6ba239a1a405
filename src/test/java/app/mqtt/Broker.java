package app.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A real MQTT broker (moquette, in this JVM) on 127.0.0.1 for tests and runs (the launcher's
 * {@code call app.mqtt.Broker ...}): start(port) (0 = a free port; also a TLS port with a
 * self-signed certificate), watch(filter) subscribes a client that keeps the last message per
 * topic, seen(topic) is that message's text. logins holds the user:password each connection gave.
 */
public final class Broker {
    public static Server server;
    public static int port, tlsPort;
    public static final List<String> logins = new CopyOnWriteArrayList<>();
    public static final Map<String, MqttMessage> seen = new ConcurrentHashMap<>();

    public static synchronized String start(int p) throws Exception {
        stop();
        File dir = Files.createTempDirectory("broker").toFile();
        File jks = new File(dir, "broker.p12");
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "broker", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", jks.getPath(),
                "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        if (k.waitFor() != 0) throw new IllegalStateException("keytool failed");
        Properties c = new Properties();
        c.put("host", "127.0.0.1");
        c.put("port", String.valueOf(p));
        c.put("ssl_port", "0");
        c.put("jks_path", jks.getPath());
        c.put("key_store_type", "pkcs12");
        c.put("key_store_password", "secret1");
        c.put("key_manager_password", "secret1");
        c.put("persistence_enabled", "false");
        c.put("data_path", dir.getPath());
        c.put("telemetry_enabled", "false"); // no calls home
        server = new Server();
        server.startServer(new MemoryConfig(c), null, null, (id, user, pass) -> {
            logins.add(user + ":" + (pass == null ? "" : new String(pass)));
            return true;
        }, null);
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

    /** Subscribes a new client to filter; each message is kept by topic (a late one gets the retained). */
    public static MqttClient watch(String filter) throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "watch" + System.nanoTime(), new MemoryPersistence());
        c.connect();
        c.subscribe(filter, (topic, m) -> seen.put(topic, m));
        return c;
    }

    /** The last message seen on topic ("retained " before a retained one), or null. */
    public static String seen(String topic) {
        MqttMessage m = seen.get(topic);
        return m == null ? null : (m.isRetained() ? "retained " : "") + new String(m.getPayload());
    }
}
