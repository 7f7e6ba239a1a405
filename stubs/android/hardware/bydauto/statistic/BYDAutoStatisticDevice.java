// Stands in for the car's hardware API: the statistic device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

/**
 * Getters read keyed values from SimulatedCar; getInstance ignores its context.
 */
public class BYDAutoStatisticDevice extends AbsBYDAutoDevice {
    private static final BYDAutoStatisticDevice INSTANCE = new BYDAutoStatisticDevice();

    private BYDAutoStatisticDevice() { super(1014); }

    public static BYDAutoStatisticDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public double getElecPercentage() { return SimulatedCar.number("soc"); }
    public double getBatteryRemainPowerEV() { return SimulatedCar.number("remainPowerEV"); }
    public double getElecDrivingRangeValue() { return SimulatedCar.number("range"); }
    public double getTotalMileageValue() { return SimulatedCar.number("odo"); }
    public double getJourneyMileageValue() { return SimulatedCar.number("journeyKm"); }
    public int getBatteryHealthyIndex() { return SimulatedCar.integer("soh"); }
}
