// Stands in for the car's hardware API: the light device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoLightDevice extends AbsBYDAutoDevice {
    private static final BYDAutoLightDevice INSTANCE = new BYDAutoLightDevice();

    private BYDAutoLightDevice() { super(1008); }

    public static BYDAutoLightDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int setDayTimeLightState(int s) { return SimulatedCar.command("setDayTimeLightState", s); }
}
