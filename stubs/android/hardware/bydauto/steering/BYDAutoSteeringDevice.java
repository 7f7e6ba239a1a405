// Stands in for the car's hardware API: the steering device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.steering;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoSteeringDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSteeringDevice INSTANCE = new BYDAutoSteeringDevice();

    private BYDAutoSteeringDevice() { super(1024); }

    public static BYDAutoSteeringDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
