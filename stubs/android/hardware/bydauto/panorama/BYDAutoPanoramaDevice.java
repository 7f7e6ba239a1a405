// Stands in for the car's hardware API: the panorama device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.panorama;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoPanoramaDevice extends AbsBYDAutoDevice {
    private static final BYDAutoPanoramaDevice INSTANCE = new BYDAutoPanoramaDevice();

    private BYDAutoPanoramaDevice() { super(1021); }

    public static BYDAutoPanoramaDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }
}
