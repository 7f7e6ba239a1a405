// Stands in for the car's hardware API: the seat device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.seat;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoSeatDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSeatDevice INSTANCE = new BYDAutoSeatDevice();

    private BYDAutoSeatDevice() { super(1023); }

    public static BYDAutoSeatDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
