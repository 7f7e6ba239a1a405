// Stands in for the car's hardware API: the OTA device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.ota;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoOtaDevice extends AbsBYDAutoDevice {
    private static final BYDAutoOtaDevice INSTANCE = new BYDAutoOtaDevice();

    private BYDAutoOtaDevice() { super(1018); }

    public static BYDAutoOtaDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
