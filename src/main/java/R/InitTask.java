package R;

import android.content.Context;

import com.fenvevia.monitor.vehicle.BatteryCapacityResolver;
import com.fenvevia.monitor.vehicle.BydDataReader;

/**
 * Tarefa de thread de fundo; {@code kind} escolhe o trabalho: 14 consulta a capacidade da
 * bateria no servidor (target = BydDataReader, arg = Context). O kind 8 é do MqttPublisher.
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
            case 14: BatteryCapacityResolver.runServerLookup((BydDataReader) target, (Context) arg); break;
            default: break;
        }
    }
}
