// Stands in for the car's hardware API: what every device shares. Each answers the features of the
// one SimulatedCar and keeps what it is commanded there.
package android.hardware.bydauto;

public abstract class AbsBYDAutoDevice {
    public final int deviceType;

    protected AbsBYDAutoDevice(int deviceType) { this.deviceType = deviceType; }

    public int get(int deviceType, int featureId) { return (int) getDouble(deviceType, featureId); }

    public double getDouble(int deviceType, int featureId) { return SimulatedCar.feature(featureId); }

    public int set(int[] featureIds, BYDAutoEventValue value) {
        for (int fid : featureIds) SimulatedCar.command(String.format("0x%08x", fid), value.intValue);
        return 0;
    }

    public int postEvent(int featureId, int value, int arg, Object event) {
        return SimulatedCar.command(String.format("0x%08x", featureId), value);
    }

    public void registerListener(IBYDAutoListener listener, int[] featureIds) {
        SimulatedCar.listen(deviceType, listener, featureIds);
    }
}
