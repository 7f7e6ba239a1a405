// Stands in for the car's hardware API: the feature ids a device's get/getDouble/set/postEvent take.
// Only the names the app asks for; SimulatedCar.FEATURES says which value each one reports.
package android.hardware.bydauto;

public final class BYDAutoFeatureIds {
    public static final int ENERGY_HIGH_SIDE_VOLTAGE = 0x10060001;
    public static final int ENERGY_DC_BUS_VOLTAGE = 0x10060002;
    public static final int ENERGY_HIGH_SIDE_CURRENT = 0x10060003;
    public static final int ENERGY_DC_CHARGING_PORT_TEMP = 0x10060004;
    public static final int GB_FRONT_MOTOR_BUS_VOLTAGE = 0x10090001;
    public static final int ENGINE_MOTOR_INPUT_VOLTAGE = 0x10120001;
    public static final int ENGINE_FRONT_MOTOR_SPEED = 0x10120002;
    public static final int ENGINE_REAR_MOTOR_SPEED = 0x10120003;
    public static final int STATISTIC_HIGHEST_BATTERY_VOLTAGE = 0x10140001;
    public static final int STATISTIC_BATTERY_HEALTHY_INDEX = 0x10140002;
    public static final int STATISTIC_ELEC_PERCENTAGE = 0x10140003;
    public static final int OTA_BATTERY_POWER_VOLTAGE = 0x10180001;
    public static final int OTA_BATTERY_VOLTAGE = 0x10180002;
    public static final int AC_TEMP_OUT = 0x10000001;
    public static final int AC_CMD_OTA_SUB_BATTERY_TEMPRATURE = 0x10000002;
}
