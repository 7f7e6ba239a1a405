// Stands in for the car's hardware API: what a device calls when a registered feature changes.
package android.hardware.bydauto;

public interface IBYDAutoListener {
    void onDataChanged(int deviceType, int featureId, Object value);
}
