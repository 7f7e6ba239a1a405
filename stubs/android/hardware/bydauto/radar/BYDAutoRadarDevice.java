// Stands in for the car's hardware API: the parking radar of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.radar;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoRadarDevice extends AbsBYDAutoDevice {
    private static final BYDAutoRadarDevice INSTANCE = new BYDAutoRadarDevice();

    private BYDAutoRadarDevice() { super(1016); }

    public static BYDAutoRadarDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    /** Distance (cm) to an obstacle in each of the 8 zones, -1 where none. */
    public int[] getAllRadarDistance() {
        int[] d = new int[8];
        for (int z = 0; z < d.length; z++) d[z] = SimulatedCar.integer("radar" + z);
        return d;
    }
}
