package R;

import app.mqtt.MqttPublisher;

/**
 * Tarefa de thread de fundo; {@code kind} escolhe o trabalho: 8 publica o estado no MQTT
 * (target = MqttPublisher, arg = payload JSON), na thread do publicador. O kind 14 é do
 * BatteryCapacityResolver.
 */
public final class InitTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public InitTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8: {
                MqttPublisher p = (MqttPublisher) target;
                // libera o próximo frame mesmo se a publicação falhar
                try { p.publishState((String) arg); } finally { p.publishing.set(false); }
                break;
            }
            default: break;
        }
    }
}
