// Stands in for the car's hardware API: the door lock device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.doorlock;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoDoorLockDevice extends AbsBYDAutoDevice {
    private static final BYDAutoDoorLockDevice INSTANCE = new BYDAutoDoorLockDevice();

    private BYDAutoDoorLockDevice() { super(1022); }

    public static BYDAutoDoorLockDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
