// Stands in for the car's hardware API: the setting device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoSettingDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSettingDevice INSTANCE = new BYDAutoSettingDevice();

    private BYDAutoSettingDevice() { super(1002); }

    public static BYDAutoSettingDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int setDoorLock(int locked) { return SimulatedCar.command("setDoorLock", locked); }
}
