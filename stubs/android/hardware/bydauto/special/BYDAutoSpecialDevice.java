// Stands in for the car's hardware API: the special device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.special;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoSpecialDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSpecialDevice INSTANCE = new BYDAutoSpecialDevice();

    private BYDAutoSpecialDevice() { super(1020); }

    public static BYDAutoSpecialDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
