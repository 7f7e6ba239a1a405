// Stands in for the car's hardware API: the bodywork device of the simulated car (SimulatedCar keeps its state).
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.SimulatedCar;

/**
 * Setters hand their name and arguments to SimulatedCar.command; getters read its keyed values;
 * getInstance ignores its context.
 */
public class BYDAutoBodyworkDevice extends AbsBYDAutoDevice {
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();

    private BYDAutoBodyworkDevice() { super(1001); }

    public static BYDAutoBodyworkDevice getInstance(Context context) { return SimulatedCar.plugged(INSTANCE); }

    public int setAllWindowState(int a, int b, int c, int d) { return SimulatedCar.command("setAllWindowState", a, b, c, d); }
    public int setBodyWindowCtrlState(int window, int s) { return SimulatedCar.command("setBodyWindowCtrlState", window, s); }
    public int setRainCloseWindow(int s) { return SimulatedCar.command("setRainCloseWindow", s); }
    public int voiceCtlSunshadePanel(int s) { return SimulatedCar.command("voiceCtlSunshadePanel", s); }
    public int setMoonRoofState(int s) { return SimulatedCar.command("setMoonRoofState", s); }
    public int setSunshadeState(int s) { return SimulatedCar.command("setSunshadeState", s); }
    public int getPowerLevel() { return SimulatedCar.integer("powerLevel"); }
    public String getAutoVIN() { return SimulatedCar.text("vin"); }
    public int getAutoType() { return SimulatedCar.integer("autoType"); }
}
