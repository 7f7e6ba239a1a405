// Stands in for the car's hardware API: the air conditioning device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.ac;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoAcDevice extends AbsBYDAutoDevice {
    private static final BYDAutoAcDevice INSTANCE = new BYDAutoAcDevice();

    private BYDAutoAcDevice() { super(1000); }

    public static BYDAutoAcDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int start(int area) { return SimulatedCar.command("start", area); }
    public int stop(int area) { return SimulatedCar.command("stop", area); }
    public int setAutoCleanAirState(int s) { return SimulatedCar.command("setAutoCleanAirState", s); }
    public int setAcTemperature(int area, int celsius, int mode, int unit) {
        SimulatedCar.set("acTemp", celsius);
        return SimulatedCar.command("setAcTemperature", area, celsius, mode, unit);
    }
    public int setAcWindMode(int m, int area) { return SimulatedCar.command("setAcWindMode", m, area); }
    public int setAcDefrostState(int m, int s, int area) { return SimulatedCar.command("setAcDefrostState", m, s, area); }
    public int setAcVentilationState(int s, int area) { return SimulatedCar.command("setAcVentilationState", s, area); }
    public int setAcWindLevel(int level, int area) {
        SimulatedCar.set("acWindLevel", level);
        return SimulatedCar.command("setAcWindLevel", level, area);
    }
    public int setAcCycleMode(int m, int area) { return SimulatedCar.command("setAcCycleMode", m, area); }
    public int setAcMaxCoolingState(int s) { return SimulatedCar.command("setAcMaxCoolingState", s); }
    public int getAcTemperature() { return SimulatedCar.integer("acTemp"); }
    public int getAcWindLevel() { return SimulatedCar.integer("acWindLevel"); }
}
