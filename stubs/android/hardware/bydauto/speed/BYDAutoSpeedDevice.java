// Stands in for the car's hardware API: the speed device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoSpeedDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSpeedDevice INSTANCE = new BYDAutoSpeedDevice();

    private BYDAutoSpeedDevice() { super(1015); }

    public static BYDAutoSpeedDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public double getCurrentSpeed() { return SimulatedCar.number("speed"); }
}
