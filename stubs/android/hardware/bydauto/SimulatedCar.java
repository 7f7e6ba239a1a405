// Stands in for the car's hardware API (android.hardware.bydauto.*): the one in-memory simulated car
// behind every device class in this package. A run or a test drives it through these static methods
// (the launcher: `call android.hardware.bydauto.SimulatedCar set gear 4`):
//   set(key, number)   a value the car reports: gear (1 P, 2 R, 3 N, 4 D, 0 off), powerLevel (0 off,
//                      1 ACC, 2 on), speed (km/h), epb, parkBrake, gearboxState, autoType,
//                      batteryCapacity, remainPowerEV (kWh), soc, soh (%), cellVoltAvg/Max/Min,
//                      highVoltage, highCurrent, battery12v, outsideTemp, batteryTemp, chargePortTemp,
//                      waterTemp, mcuTemp, motorRpm, rearMotorRpm, acTemp, acWindLevel, socBms, range,
//                      odo, journeyKm (km), chargeState (1 charging), chargePower, chargeWallPower,
//                      chargeBattPower (kW), radar0..radar7 (cm to an obstacle in that parking-radar zone)
//   setText(key, text) a text value: vin
//   read(key)          a value as text, or what was last commanded: under the setter's name
//                      ("setAcTemperature" -> "2,22,1,0") or an event's feature id ("0x39400033" -> "1")
//   unplug(device)     that device class (simple name) is missing: its getInstance answers null
//   reset()            forgets all of it (between tests)
// A value never set reads as -1 from a device's getters, and as NO_VALUE (-2147482645) from get/getDouble of a
// feature id (BYDAutoFeatureIds), as the car answers for a feature it has no value for.
package android.hardware.bydauto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedCar {
    private static final int NO_VALUE = -2147482645;

    // Which value each feature id reports; any device answers any feature of the one car.
    private static final Map<Integer, String> FEATURES = Map.ofEntries(
            Map.entry(BYDAutoFeatureIds.ENERGY_HIGH_SIDE_VOLTAGE, "highVoltage"),
            Map.entry(BYDAutoFeatureIds.ENERGY_DC_BUS_VOLTAGE, "highVoltage"),
            Map.entry(BYDAutoFeatureIds.GB_FRONT_MOTOR_BUS_VOLTAGE, "highVoltage"),
            Map.entry(BYDAutoFeatureIds.ENGINE_MOTOR_INPUT_VOLTAGE, "highVoltage"),
            Map.entry(BYDAutoFeatureIds.STATISTIC_HIGHEST_BATTERY_VOLTAGE, "highVoltage"),
            Map.entry(BYDAutoFeatureIds.ENERGY_HIGH_SIDE_CURRENT, "highCurrent"),
            Map.entry(BYDAutoFeatureIds.OTA_BATTERY_POWER_VOLTAGE, "battery12v"),
            Map.entry(BYDAutoFeatureIds.OTA_BATTERY_VOLTAGE, "battery12v"),
            Map.entry(BYDAutoFeatureIds.AC_TEMP_OUT, "outsideTemp"),
            Map.entry(BYDAutoFeatureIds.AC_CMD_OTA_SUB_BATTERY_TEMPRATURE, "batteryTemp"),
            Map.entry(BYDAutoFeatureIds.ENERGY_DC_CHARGING_PORT_TEMP, "chargePortTemp"),
            Map.entry(BYDAutoFeatureIds.STATISTIC_BATTERY_HEALTHY_INDEX, "soh"),
            Map.entry(BYDAutoFeatureIds.STATISTIC_ELEC_PERCENTAGE, "soc"),
            Map.entry(BYDAutoFeatureIds.ENGINE_FRONT_MOTOR_SPEED, "motorRpm"),
            Map.entry(BYDAutoFeatureIds.ENGINE_REAR_MOTOR_SPEED, "rearMotorRpm"));

    private record Listening(int deviceType, IBYDAutoListener listener, int[] featureIds) {}

    private static final Map<String, Object> state = new ConcurrentHashMap<>();
    private static final Set<String> unplugged = ConcurrentHashMap.newKeySet();
    private static final List<Listening> listeners = new CopyOnWriteArrayList<>();

    public static void set(String key, double value) {
        state.put(key, value);
        // Registered listeners hear a change of the features that report this value.
        for (Listening l : listeners)
            for (int fid : l.featureIds) if (key.equals(FEATURES.get(fid))) l.listener.onDataChanged(l.deviceType, fid, value);
    }

    public static void setText(String key, String value) { state.put(key, value); }

    public static String read(String key) {
        Object v = state.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public static void unplug(String device) { unplugged.add(device); }

    public static void reset() { state.clear(); unplugged.clear(); listeners.clear(); }

    // For the device classes.

    public static double number(String key) {
        Object v = state.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : -1;
    }

    static double feature(int featureId) {
        Object v = state.get(FEATURES.getOrDefault(featureId, ""));
        return v instanceof Number ? ((Number) v).doubleValue() : NO_VALUE;
    }

    public static int integer(String key) { return (int) number(key); }

    public static String text(String key) { return read(key); }

    /** Keeps a command's arguments as what was last commanded under name; answers 0 (done). */
    public static int command(String name, Object... args) {
        StringJoiner j = new StringJoiner(",");
        for (Object a : args) j.add(String.valueOf(a));
        state.put(name, j.toString());
        return 0;
    }

    /** A device's getInstance answer: the device, or null once it is unplugged. */
    public static <T> T plugged(T device) { return unplugged.contains(device.getClass().getSimpleName()) ? null : device; }

    static void listen(int deviceType, IBYDAutoListener listener, int[] featureIds) {
        listeners.add(new Listening(deviceType, listener, featureIds.clone()));
    }
}
