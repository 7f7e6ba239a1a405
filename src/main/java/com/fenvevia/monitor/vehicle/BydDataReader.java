/*
 * Gives typed readings of the car's state: the constructor looks up each device once through its
 * static getInstance(Context), and every getter then calls one no-argument method on one device by
 * name through read. readInt and readDouble turn a returned Number into the wanted type and
 * anything else into -1, while getVIN and getRadarDistances keep a value only of the expected
 * class. The device handles are final and set only in the constructor, so a device that fails
 * there stays absent for this reader's whole life.
 */
package com.fenvevia.monitor.vehicle;

import android.content.Context;
import android.util.Log;

// Reads the car's state from the BYD OEM hidden APIs (android.hardware.bydauto.*), found by
// reflection the way BydController finds them. A device that fails to resolve stays null; a read
// of it or a failed call gives the member's sentinel (-1, or null for the VIN), never an exception
// to the caller.
public class BydDataReader {
    private static final String TAG = "BydDataReader";
    private final Context ctx;

    private final Object bodyworkDevice, gearboxDevice, speedDevice, energyDevice, statisticDevice, acDevice, radarDevice;

    public BydDataReader(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        bodyworkDevice = getInstance("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
        gearboxDevice = getInstance("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
        speedDevice = getInstance("android.hardware.bydauto.speed.BYDAutoSpeedDevice");
        energyDevice = getInstance("android.hardware.bydauto.energy.BYDAutoEnergyDevice");
        statisticDevice = getInstance("android.hardware.bydauto.statistic.BYDAutoStatisticDevice");
        acDevice = getInstance("android.hardware.bydauto.ac.BYDAutoAcDevice");
        radarDevice = getInstance("android.hardware.bydauto.radar.BYDAutoRadarDevice");
    }

    /**
     * Calls the class's static getInstance(Context) with a null receiver; a missing class or
     * method, or a throwing call, all give null.
     */
    private Object getInstance(String cls) {
        try { return Class.forName(cls).getMethod("getInstance", Context.class).invoke(null, ctx); }
        catch (Exception e) { return null; }
    }

    /** A getter's answer, or null when there is none. */
    private Object read(Object dev, String m) {
        if (dev == null) return null;
        // The method is looked up on the device's runtime class on every call; Throwable is
        // caught, so even an Error from the hidden API becomes a logged warning and null.
        try { return dev.getClass().getMethod(m).invoke(dev); }
        catch (Throwable e) { Log.w(TAG, m + " failed: " + e); return null; }
    }

    /**
     * Non-Number answers, null included, become -1; intValue truncates, so a returned 3.7 reads as
     * 3.
     */
    private int readInt(Object dev, String m) { Object r = read(dev, m); return r instanceof Number ? ((Number) r).intValue() : -1; }
    /**
     * The same for doubles: a returned Integer 42 reads as 42.0, a missing device as -1.0.
     */
    private double readDouble(Object dev, String m) { Object r = read(dev, m); return r instanceof Number ? ((Number) r).doubleValue() : -1; }

    /** 0 off, 1 ACC, 2 on. */
    public int getPowerLevel() { return readInt(bodyworkDevice, "getPowerLevel"); }
    /** 1 P, 2 R, 3 N, 4 D, 0 car off: the numbers RecordingPrefs' start/stop gears hold. */
    public int getCurrentGear() { return readInt(gearboxDevice, "getGearboxCode"); }
    /**
     * km/h as the device returns it; -1 without the speed device.
     */
    public double getSpeedKmH() { return readDouble(speedDevice, "getCurrentSpeed"); }
    /**
     * Raw parking brake codes from the gearbox device; their values aren't interpreted here.
     */
    public int getEpbState() { return readInt(gearboxDevice, "getEpbState"); }
    public int getParkBrakeSwitch() { return readInt(gearboxDevice, "getParkBrakeSwitch"); }
    public int getGearboxState() { return readInt(gearboxDevice, "getGearboxState"); }

    /** For the gear log: each source of the gear and its raw answer. */
    public String dumpGearSources() { return "gearbox=" + (gearboxDevice == null ? "absent" : read(gearboxDevice, "getGearboxCode")); }

    /**
     * Anything but a String, a failed read included, gives null rather than -1.
     */
    public String getVIN() { Object r = read(bodyworkDevice, "getAutoVIN"); return r instanceof String ? (String) r : null; }
    public int getAutoType() { return readInt(bodyworkDevice, "getAutoType"); }
    /** The BMS's raw capacity (Wh, Ah or kWh by firmware; BatteryCapacityResolver tells them apart). */
    public int getBatteryCapacity() { return readInt(energyDevice, "getBatteryCapacity"); }
    /** kWh left in the pack. */
    public double getBatteryRemainPowerEV() { return readDouble(statisticDevice, "getBatteryRemainPowerEV"); }
    /**
     * A separate reading from getBmsSocPercent, which asks the energy device instead of the
     * statistic one.
     */
    public double getBatterySocPercent() { return readDouble(statisticDevice, "getElecPercentage"); }
    public double getCellVoltAvg() { return readDouble(energyDevice, "getCellVoltAvg"); }
    public double getCellVoltMax() { return readDouble(energyDevice, "getCellVoltMax"); }
    public double getCellVoltMin() { return readDouble(energyDevice, "getCellVoltMin"); }
    public double getHighVoltage() { return readDouble(energyDevice, "getHighVoltage"); }

    // The telemetry frame's readings (CloudMonitorService.buildFrame).
    public double getBmsSocPercent() { return readDouble(energyDevice, "getBmsSoc"); }
    public double getRangeKm() { return readDouble(statisticDevice, "getElecDrivingRangeValue"); }
    public int getBatteryTemp() { return readInt(energyDevice, "getElecBatteryTemperature"); }
    public double getOdometerKm() { return readDouble(statisticDevice, "getTotalMileageValue"); }
    public double getJourneyKm() { return readDouble(statisticDevice, "getJourneyMileageValue"); }
    /**
     * Raw health index, returned as the device gives it.
     */
    public int getSoh() { return readInt(statisticDevice, "getBatteryHealthyIndex"); }
    /** Pack current, A; positive while the pack gives power. */
    public double getHighCurrent() { return readDouble(energyDevice, "getHighCurrent"); }
    public double getBattery12vVoltage() { return readDouble(energyDevice, "getLowBatteryVoltage"); }
    public int getMotorRpm() { return readInt(energyDevice, "getMotorSpeed"); }
    /** 1 charging, 0 not. */
    public int getChargeState() { return readInt(energyDevice, "getChargingState"); }
    /**
     * Read from its own method, apart from the wall and pack figures below.
     */
    public double getChargePowerKw() { return readDouble(energyDevice, "getChargingPower"); }
    /** kW drawn from the charger, and kW going into the pack. */
    public double getChargeWallKw() { return readDouble(energyDevice, "getChargerInputPower"); }
    public double getChargeBattKw() { return readDouble(energyDevice, "getBatteryChargingPower"); }

    /** Cabin temperature set on the AC, °C. */
    public int getAcTemperature() { return readInt(acDevice, "getAcTemperature"); }
    /** Fan level 0-7. */
    public int getAcWindLevel() { return readInt(acDevice, "getAcWindLevel"); }

    /** Parking radar: cm to an obstacle per zone (0-7), -1 where none; null without the radar. */
    public int[] getRadarDistances() { Object r = read(radarDevice, "getAllRadarDistance"); return r instanceof int[] ? (int[]) r : null; }
}
