/*
 * Wraps vehicle device singletons from the android.hardware.bydauto packages, resolved by
 * reflection, and exposes window, roof, lock, climate, seat, light and raw wheel-data actions. The
 * constructor runs init(), which calls each device class's static getInstance(Context) and then
 * sets up a property manager. A lookup that fails leaves its field null, and the boolean actions
 * on a null device return false. Most setters go through invokeInt, which calls a named method and
 * treats 0 or true as success. The rest use invokeAction, which packs a value into an event object
 * and sends it under a numeric id.
 */
package com.fenvevia.monitor.vehicle;

import R.AppLog;
import R.ErrorLogger;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection-based access to BYD OEM hidden APIs (android.hardware.bydauto.*).
//
// The OEM devices are obtained via Class.forName(...).getMethod("getInstance", Context.class)
// inside init(); devices that fail to resolve stay null and the corresponding actions
// return false.
public class BydController {
    private static final String TAG = "BydController";
    private final Context ctx;

    /**
     * Each field holds whatever getInstance returned, or null when the class or its getInstance
     * method could not be reached; these fields are only assigned during construction.
     */
    private Object instrumentDevice, engineDevice, settingDevice, acDevice, lightDevice, bodyworkDevice, doorlockDevice, seatDevice;
    private Object steeringDevice;
    /**
     * Holds the manager from android.car, or the one from the DiCar fallback, or null if neither
     * could be obtained.
     */
    private Object diCarPropertyManager;
    private Object otaDevice;
    private Object panoramaDevice;
    private Object specialDevice;

    private String lastError = "None";

    public BydController(Context ctx) {
        AppLog.log("BydController: constructor start");
        // Keeping the application context means this long-lived object does not hold on to an
        // activity. It is also the context passed to every getInstance and createCar call.
        this.ctx = ctx.getApplicationContext();
        init();
    }

    /**
     * Returns the singleton, or null on any exception, including a class that is absent on the
     * running build; such failures are not logged.
     */
    private Object getInstance(String cls) {
        try { return Class.forName(cls).getMethod("getInstance", Context.class).invoke(null, ctx); }
        catch (Exception e) { return null; }
    }

    /**
     * Each device is resolved independently, so one missing class does not stop the others. The
     * property manager is set up last, and when present its public method signatures are written
     * to the log.
     */
    private void init() {
        bodyworkDevice = getInstance("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
        acDevice = getInstance("android.hardware.bydauto.ac.BYDAutoAcDevice");
        lightDevice = getInstance("android.hardware.bydauto.light.BYDAutoLightDevice");
        instrumentDevice = getInstance("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice");
        panoramaDevice = getInstance("android.hardware.bydauto.panorama.BYDAutoPanoramaDevice");

        // Multi-pass discovery for Doorlock
        doorlockDevice = getInstance("android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice");
        // Retries with the lower-case "Doorlock" spelling only when the first spelling gave null.
        if (doorlockDevice == null) doorlockDevice = getInstance("android.hardware.bydauto.doorlock.BYDAutoDoorlockDevice");

        seatDevice = getInstance("android.hardware.bydauto.seat.BYDAutoSeatDevice");
        steeringDevice = getInstance("android.hardware.bydauto.steering.BYDAutoSteeringDevice");
        settingDevice = getInstance("android.hardware.bydauto.setting.BYDAutoSettingDevice");
        engineDevice = getInstance("android.hardware.bydauto.engine.BYDAutoEngineDevice");
        otaDevice = getInstance("android.hardware.bydauto.ota.BYDAutoOtaDevice");
        specialDevice = getInstance("android.hardware.bydauto.special.BYDAutoSpecialDevice");

        initializeDiCarManager();

        if (diCarPropertyManager != null) {
            AppLog.log("PROBE DiCar Methods START:");
            // getMethods includes inherited public methods, and each parameter type is followed by
            // a comma, so a line reads like " - METHOD: foo(int,int,)".
            for (Method m : diCarPropertyManager.getClass().getMethods()) {
                StringBuilder params = new StringBuilder();
                for (Class<?> p : m.getParameterTypes()) params.append(p.getSimpleName()).append(",");
                AppLog.log(" - METHOD: " + m.getName() + "(" + params + ")");
            }
        }
    }

    // Tries the standard android.car property manager first, then falls back to BYD's DiCar.
    private synchronized void initializeDiCarManager() {
        // Returns at once if a manager is already set, so repeated calls keep the first one.
        if (diCarPropertyManager != null) return;
        try {
            AppLog.log("PROBE DiCar: Attempting standard Car.createCar");
            Class<?> carClass = Class.forName("android.car.Car");
            Object car = carClass.getMethod("createCar", Context.class).invoke(null, ctx);
            if (car != null) {
                // The result is stored even if it is null; the DiCar fallback runs only when
                // something above throws, not when the manager comes back null.
                diCarPropertyManager = carClass.getMethod("getCarManager", String.class).invoke(car, "property");
                AppLog.log("PROBE DiCar: Standard CarPropertyManager obtained: " + (diCarPropertyManager != null));
            }
        } catch (Throwable t) {
            AppLog.log("PROBE DiCar Standard Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            try {
                Class<?> diCarClass = Class.forName("com.fenvevia.car.DiCar");
                Class<?> managerClass = Class.forName("com.fenvevia.car.property.ICarPropertyManager");
                diCarPropertyManager = diCarClass.getMethod("getCarManager", Context.class, Class.class).invoke(null, ctx, managerClass);
            } catch (Throwable t2) {
                AppLog.log("PROBE DiCar Fallback Error: " + t2.getMessage());
            }
        }
    }


    /**
     * Sends one value to a device under a numeric id. It builds an event object, writes val into
     * it, then tries set(int[], event), and after that postEvent(id, val, 0, event). Success means
     * set returned 0 or true, or postEvent returned 0. False therefore covers both a rejected call
     * and a missing method.
     */
    private boolean invokeAction(Object dev, int fid, int val) {
        if (dev == null) return false;
        try {
            Class<?> evCls = Class.forName("android.hardware.bydauto.BYDAutoEventValue");
            Object ev = evCls.newInstance();
            // The break runs only after a field was written. A missing name throws, the exception
            // is swallowed and the next name is tried. If no name matches, the event keeps its
            // default contents.
            for (String s : new String[]{"intValue", "mIntValue", "value", "mValue"}) {
                try { Field f = evCls.getDeclaredField(s); f.setAccessible(true); f.set(ev, val); break; } catch (Exception ignored) {}
            }
            try {
                Method m = dev.getClass().getMethod("set", new Class<?>[]{int[].class, evCls});
                Object res = m.invoke(dev, new int[]{fid}, ev);
                AppLog.log("invoke(setArr) FID 0x" + Integer.toHexString(fid) + " val=" + val + " res=" + res);
                if (res instanceof Integer && (int)res == 0) return true;
                if (res instanceof Boolean && (boolean)res) return true;
            } catch (Exception ignored) {}
            // Reached when set is absent, threw, or returned a non-success value, so the same
            // value can be sent twice by two routes.
            try {
                Object res = dev.getClass().getMethod("postEvent", int.class, int.class, int.class, Object.class).invoke(dev, fid, val, 0, ev);
                AppLog.log("invoke(post) FID 0x" + Integer.toHexString(fid) + " val=" + val + " res=" + res);
                if (res instanceof Integer && (int)res == 0) return true;
            } catch (Exception ignored) {}
            return false;
        } catch (Exception e) { AppLog.log("invokeAction failed: " + e.getMessage()); return false; }
    }

    /**
     * Looks up a public method by name, with parameter types derived from the arguments. It
     * returns true only for an Integer 0 or a Boolean true. A void method (null result), a missing
     * method or any exception counts as false.
     */
    private boolean invokeInt(Object dev, String m, Object... args) {
        if (dev == null) return false;
        try {
            Class<?>[] p = new Class<?>[args.length];
            // A null argument is matched as an Object parameter.
            for (int i = 0; i < args.length; i++) p[i] = args[i] == null ? Object.class : args[i] instanceof Integer ? int.class : args[i].getClass();
            // Only Integer is mapped to a primitive, so every other argument keeps its boxed
            // class; a Long, for example, would not match a long parameter.
            Object res = dev.getClass().getMethod(m, p).invoke(dev, args);
            return (res instanceof Integer && (int)res == 0) || (res instanceof Boolean && (boolean)res);
        } catch (Exception e) { return false; }
    }

    /**
     * Logs the declared constructors, fields and methods of a class by simple type name, not
     * inherited ones; a lookup failure is logged instead of thrown.
     */
    private void probeClass(String name) {
        try {
            Class<?> c = Class.forName(name);
            AppLog.log("PROBE Class: " + name + " Type=" + (c.isInterface() ? "Interface" : "Class"));
            for (Constructor<?> con : c.getDeclaredConstructors()) {
                StringBuilder params = new StringBuilder();
                for (Class<?> p : con.getParameterTypes()) params.append(p.getSimpleName()).append(",");
                AppLog.log(" - PROBE Constructor: (" + params + ")");
            }
            for (Field f : c.getDeclaredFields()) AppLog.log(" - PROBE Field (Declared): " + f.getName() + " Type=" + f.getType().getSimpleName());
            for (Method m : c.getDeclaredMethods()) AppLog.log(" - PROBE Method: " + m.getName());
        } catch (Exception e) { AppLog.log("PROBE Class Error: " + name + " - " + e.getMessage()); }
    }

    /**
     * Logs every public method of the device's runtime class, inherited ones included, in the form
     * name(int,int,).
     */
    private void probeMethods(String name, Object dev) {
        if (dev == null) return;
        AppLog.log("PROBE Methods for " + name + ":");
        for (Method m : dev.getClass().getMethods()) {
            StringBuilder p = new StringBuilder(m.getName() + "(");
            for (Class<?> x : m.getParameterTypes()) p.append(x.getSimpleName()).append(",");
            AppLog.log(" - " + p.append(")").toString());
        }
    }

    /**
     * The same code goes to all four window arguments: 1 for open, 2 for close and 3 for stop, the
     * same codes the moon roof helpers below pass.
     */
    public boolean openAllWindows() { return invokeInt(bodyworkDevice, "setAllWindowState", 1, 1, 1, 1); }
    public boolean closeAllWindows() { return invokeInt(bodyworkDevice, "setAllWindowState", 2, 2, 2, 2); }
    public boolean stopAllWindows() { return invokeInt(bodyworkDevice, "setAllWindowState", 3, 3, 3, 3); }
    public boolean setRainCloseWindow(int s) { return invokeInt(bodyworkDevice, "setRainCloseWindow", s); }
    public boolean openMoonRoof() { return setMoonRoof(1); }
    public boolean closeMoonRoof() { return setMoonRoof(2); }
    public boolean stopMoonRoof() { return setMoonRoof(3); }

    private static final int MOON_ROOF_COMFORT = 4;
    public boolean comfortMoonRoof() { return setMoonRoof(MOON_ROOF_COMFORT); }

    /**
     * This method has no null check. A null device, a null result or a non-Integer result throws
     * inside the try and yields false.
     */
    public boolean stopMoonRoofAndSunshade() {
        try { return (int) bodyworkDevice.getClass().getMethod("setMoonRoofAndSunshadeStop").invoke(bodyworkDevice) == 0; } catch (Exception e) { return false; }
    }

    // Try the voice-control sunshade panel call first, then fall back to setMoonRoofState.
    public boolean setMoonRoof(int state) {
        // invokeInt returns false both for a missing method and for a rejected call, so
        // setMoonRoofState is tried in either case.
        if (invokeInt(bodyworkDevice, "voiceCtlSunshadePanel", state)) return true;
        return invokeInt(bodyworkDevice, "setMoonRoofState", state);
    }

    /**
     * When setDoorLock exists on the setting device, st 2 maps to 1 and any other st maps to 0. It
     * returns true as soon as the call does not throw, whatever the call returned: lockAll gives
     * setDoorLock(1) and unlockAll gives setDoorLock(0). The id loop runs only when the setting
     * device is null or that call threw.
     */
    public boolean setLockState(int st) {
        if (settingDevice != null) {
            try {
                Method m = settingDevice.getClass().getMethod("setDoorLock", int.class);
                int v = (st == 2) ? 1 : 0;
                AppLog.log("setDoorLock(" + v + ") res=" + m.invoke(settingDevice, v));
                return true;
            } catch (Exception e) { AppLog.log("setDoorLock failed: " + e.getMessage()); }
        }
        boolean ok = false;
        // The loop never breaks, so all five ids receive st even after one succeeds. The result is
        // true if any of them succeeded.
        for (int id : new int[]{960495668, 960495670, 960495672, 960495674, 960495676}) if (invokeAction(settingDevice, id, st)) ok = true;
        return ok;
    }
    public boolean lockAll() { return setLockState(2); }
    public boolean unlockAll() { return setLockState(1); }

    public boolean setSunshade(int s)           { return invokeInt(bodyworkDevice, "setSunshadeState", s); }
    public boolean setSunshadePercentage(int p) { return invokeInt(bodyworkDevice, "setSunshadeState", p); }

    public boolean startAc()                     { return invokeInt(acDevice, "start", 0); }
    public boolean stopAc()                      { return invokeInt(acDevice, "stop", 0); }
    public boolean setAutoCleanAir(int s)        { return invokeInt(acDevice, "setAutoCleanAirState", s); }

    public boolean setAcTempCelsius(int celsius) {
        // The same temperature is sent with a first argument of 1 and then 2. The first call's
        // result is discarded, so the return value reflects only the second call.
        invokeInt(acDevice, "setAcTemperature", 1, celsius, 1, 0);
        return invokeInt(acDevice, "setAcTemperature", 2, celsius, 1, 0);
    }

    public boolean setAcWindMode(int m)  { return invokeInt(acDevice, "setAcWindMode", m, 0); }
    public boolean setAcDefrost(int m, int s) { return invokeInt(acDevice, "setAcDefrostState", m, s, 0); }
    public boolean setAcVentilation(int s)    { return invokeInt(acDevice, "setAcVentilationState", s, 0); }
    public boolean setAcWindLevel(int l)      { return invokeInt(acDevice, "setAcWindLevel", l, 0); }
    public boolean setAcCycleMode(int m)      { return invokeInt(acDevice, "setAcCycleMode", m, 0); }
    public boolean setAcMaxCooling(int s)     { return invokeInt(acDevice, "setAcMaxCoolingState", s); }

    // Backlight brightness
    public boolean setBacklightBrightness(int v) { return invokeInt(instrumentDevice, "setBacklightBrightness", v); }

    // Steering Wheel Heat
    public boolean setSteeringWheelHeatState(int s) { return invokeInt(steeringDevice, "setSteeringWheelHeatState", s); }

    public boolean setDayTimeLight(int st) { return invokeInt(lightDevice, "setDayTimeLightState", st); }

    public boolean setCopilotSeatHeatState(int s) { return invokeInt(seatDevice, "setCopilotSeatHeatState", s); }
    public boolean setCopilotSeatVentilationState(int s) { return invokeInt(seatDevice, "setCopilotSeatVentilationState", s); }

    public boolean setMainSeatHeatState(int s) { return invokeInt(seatDevice, "setMainSeatHeatState", s); }
    public boolean setMainSeatVentilationState(int s) { return invokeInt(seatDevice, "setMainSeatVentilationState", s); }

    /**
     * Returns the raw byte array, or null in three cases: the device is missing, the call throws
     * (the Throwable is passed to ErrorLogger), or the result is not a byte[].
     */
    public byte[] getWheelDirectionsRaw() {
        if (specialDevice == null) return null;
        try {
            Object res = specialDevice.getClass().getMethod("getWheelDirection").invoke(specialDevice);
            if (res instanceof byte[]) return (byte[]) res;
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("getWheelDirectionsRaw failed: "));
        }
        return null;
    }

    public byte[] getWheelSpeedsRaw() {
        if (specialDevice == null) return null;
        try {
            Object res = specialDevice.getClass().getMethod("getWheelSpeed").invoke(specialDevice);
            if (res instanceof byte[]) return (byte[]) res;
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("getWheelSpeedsRaw failed: "));
        }
        return null;
    }

    public boolean setSequentialFlash(int state) {
        return invokeAction(lightDevice, 0x3B400006, state);
    }
    public boolean setLeftTurnSignal(int s)  { return invokeAction(lightDevice, 0x1330000C, s); }
    public boolean setRightTurnSignal(int s) { return invokeAction(lightDevice, 0x1330000D, s); }
    public boolean setTurnSignal(int value, int region) {
        // The null argument is typed as Object, so this resolves to a
        // postEvent(int,int,int,Object) overload. It succeeds only if that method returns 0.
        return invokeInt(lightDevice, "postEvent", value, region, 0, null);
    }
    public boolean setHazardLights(int s) {
        int fid = 0x39400033;
        // The setting device is tried with the same id only when the light device is missing or
        // the send failed.
        if (invokeAction(lightDevice, fid, s)) return true;
        return invokeAction(settingDevice, fid, s);
    }
    public boolean setHazardLightsAndHorn(int s) {
        return invokeAction(lightDevice, 0x3E800008, s);
    }

    // Generic key cycle probe
    public void runMegaProbe() {
        AppLog.log("!!! MEGA PROBE V8.0 STARTING (Multi-Device) !!!");
        // For each base id, ids base|1 through base|0x55 are sent; for example, 0x39400000 gives
        // 0x39400001 up to 0x39400055. Each id goes to every non-null device as value 1 and then
        // 2, with a 1.5 s pause after each send. With all three devices present, that is 3×85×3×2
        // pauses, about 38 minutes blocking the calling thread. Send results are ignored.
        int[] ids = {0x39400000, 0x33F00000, 0x4E400000};
        Object[] devs = {settingDevice, bodyworkDevice, lightDevice};
        // Parallel to devs by index and used only for the log text.
        String[] names = {"Setting", "Bodywork", "Light"};

        for (int bid = 0; bid < ids.length; bid++) {
            int baseId = ids[bid];
            for (int i = 1; i <= 0x55; i++) {
                int id = baseId | i;
                AppLog.log("MEGA PROBE V8: Testing ID 0x" + Integer.toHexString(id));
                for (int d = 0; d < devs.length; d++) {
                    if (devs[d] != null) {
                        AppLog.log(" - Triggering " + names[d]);
                        invokeAction(devs[d], id, 0x01);
                        // An interrupt ends the probe.
                        try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
                        invokeAction(devs[d], id, 0x02);
                        try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
                    }
                }
            }
        }
        AppLog.log("!!! MEGA PROBE V8.0 FINISHED !!!");
    }


    public boolean setWindowState(int id, int state) {
        return invokeInt(bodyworkDevice, "setBodyWindowCtrlState", id, state);
    }

    public boolean setSentryModeNative(int state) {
        // For each device that is present, an activation value of 1 is sent first, with its result
        // ignored. The requested state then goes out under two ids. The method returns true if
        // either state send succeeded on any device.
        Object[] devs = {specialDevice, settingDevice};
        boolean overallOk = false;

        for (Object dev : devs) {
            if (dev == null) continue;

            // 1. Wake-up / activation event
            invokeAction(dev, 0x43400015, 1);

            // 2. Remote trigger
            boolean remoteOk = invokeAction(dev, 0x0A220010, state);

            // 3. Sentry status trigger
            boolean sentryStatusOk = invokeAction(dev, 0x2E9C0060, state);

            AppLog.log("setSentryModeNative dev=" + dev.getClass().getSimpleName() +
                    " state=" + state + " remote=" + remoteOk + " master=" + sentryStatusOk);

            if (remoteOk || sentryStatusOk) overallOk = true;
        }
        return overallOk;
    }

    public String getLastError() { return lastError; }

    /**
     * Passes a caller-supplied device straight to invokeAction, so a null device gives false.
     */
    public boolean setGeneric(Object dev, int fid, int val) { return invokeAction(dev, fid, val); }

    /**
     * Always returns "Reset", whether or not the engine device exists or the call succeeded.
     */
    public String resetAudioSettings() { invokeInt(engineDevice, "setEngineVoiceSimulatorState", 0); return "Reset"; }
}
