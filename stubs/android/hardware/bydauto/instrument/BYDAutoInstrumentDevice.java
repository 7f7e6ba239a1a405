// Stands in for the car's hardware API: the instrument device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

public class BYDAutoInstrumentDevice extends AbsBYDAutoDevice {
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();

    private BYDAutoInstrumentDevice() { super(1011); }

    public static BYDAutoInstrumentDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int setBacklightBrightness(int v) { return SimulatedCar.command("setBacklightBrightness", v); }
}
