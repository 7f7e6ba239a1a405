// Stands in for the car's hardware API: the energy device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.energy;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

/**
 * Getters read keyed values from SimulatedCar; getHighVoltage and getElecBatteryVoltage read one
 * key, as do the two current getters; getInstance ignores its context.
 */
public class BYDAutoEnergyDevice extends AbsBYDAutoDevice {
    private static final BYDAutoEnergyDevice INSTANCE = new BYDAutoEnergyDevice();

    private BYDAutoEnergyDevice() { super(1006); }

    public static BYDAutoEnergyDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public double getHighVoltage() { return SimulatedCar.number("highVoltage"); }
    public double getElecBatteryVoltage() { return SimulatedCar.number("highVoltage"); }
    public double getHighCurrent() { return SimulatedCar.number("highCurrent"); }
    public double getElecBatteryCurrent() { return SimulatedCar.number("highCurrent"); }
    public int getWaterTemp() { return SimulatedCar.integer("waterTemp"); }
    public int getElecMcuTemp() { return SimulatedCar.integer("mcuTemp"); }
    public int getElecBatteryTemperature() { return SimulatedCar.integer("batteryTemp"); }
    public int getMotorSpeed() { return SimulatedCar.integer("motorRpm"); }
    public int getBatteryCapacity() { return SimulatedCar.integer("batteryCapacity"); }
    public double getCellVoltAvg() { return SimulatedCar.number("cellVoltAvg"); }
    public double getCellVoltMax() { return SimulatedCar.number("cellVoltMax"); }
    public double getCellVoltMin() { return SimulatedCar.number("cellVoltMin"); }
    public double getBmsSoc() { return SimulatedCar.number("socBms"); }
    public double getLowBatteryVoltage() { return SimulatedCar.number("battery12v"); }
    public int getChargingState() { return SimulatedCar.integer("chargeState"); }
    public double getChargingPower() { return SimulatedCar.number("chargePower"); }
    public double getChargerInputPower() { return SimulatedCar.number("chargeWallPower"); }
    public double getBatteryChargingPower() { return SimulatedCar.number("chargeBattPower"); }
}
