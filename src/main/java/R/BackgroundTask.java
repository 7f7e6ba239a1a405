/*
 * Runs background work chosen by an integer kind, with an untyped target and argument that each
 * kind casts to the types it needs. Kind 8 publishes a state payload through MqttPublisher and
 * always clears its publishing flag. Kind 14 starts the battery-capacity server lookup.
 */
package R;

import android.content.Context;

import app.mqtt.MqttPublisher;

import com.fenvevia.monitor.vehicle.BatteryCapacityResolver;
import com.fenvevia.monitor.vehicle.BydDataReader;

/**
 * Tarefa de thread de fundo; {@code kind} escolhe o trabalho: 8 publica o estado no MQTT
 * (target = MqttPublisher, arg = payload JSON), na thread do publicador; 14 consulta a capacidade
 * da bateria no servidor (target = BydDataReader, arg = Context).
 */
public final class BackgroundTask implements Runnable {
    /**
     * Cast per kind: MqttPublisher for 8, BydDataReader for 14; a mismatched pair throws
     * ClassCastException in run.
     */
    public final Object target;
    public final Object arg;
    public final int kind;

    public BackgroundTask(Object target, Object arg, int kind) {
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
            case 14: BatteryCapacityResolver.runServerLookup((BydDataReader) target, (Context) arg); break;
            // Any other kind is accepted and does nothing.
            default: break;
        }
    }
}
