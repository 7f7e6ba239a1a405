// Stands in for the car's hardware API: the value carried by a device's set(int[], BYDAutoEventValue).
package android.hardware.bydauto;

public class BYDAutoEventValue {
    public int intValue;
}
