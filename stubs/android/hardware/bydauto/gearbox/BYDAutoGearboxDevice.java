// Stands in for the car's hardware API: the gearbox device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoGearboxDevice extends AbsBYDAutoDevice {
    private static final BYDAutoGearboxDevice INSTANCE = new BYDAutoGearboxDevice();

    private BYDAutoGearboxDevice() { super(1009); }

    public static BYDAutoGearboxDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int getGearboxCode() { return SimulatedCar.integer("gear"); }
    public int getGearboxState() { return SimulatedCar.integer("gearboxState"); }
    public int getEpbState() { return SimulatedCar.integer("epb"); }
    public int getParkBrakeSwitch() { return SimulatedCar.integer("parkBrake"); }
}
