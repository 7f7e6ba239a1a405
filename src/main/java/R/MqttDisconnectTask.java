package R;

import app.mqtt.MqttPublisher;

/** Kind 13 (the only one): on the publisher's thread, disconnects when MQTT was switched off. */
public final class MqttDisconnectTask implements Runnable {
    public final int kind;
    public final MqttPublisher publisher;

    public MqttDisconnectTask(int kind, MqttPublisher publisher) {
        this.kind = kind;
        this.publisher = publisher;
    }

    @Override
    public final void run() {
        publisher.disconnect();
    }
}
