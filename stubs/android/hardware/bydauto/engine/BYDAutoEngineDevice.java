// Stands in for the car's hardware API: the engine device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.engine;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoEngineDevice extends AbsBYDAutoDevice {
    private static final BYDAutoEngineDevice INSTANCE = new BYDAutoEngineDevice();

    private BYDAutoEngineDevice() { super(1012); }

    public static BYDAutoEngineDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int getWaterTemp() { return SimulatedCar.integer("waterTemp"); }
    public int getEngineSpeed() { return SimulatedCar.integer("motorRpm"); }
}
