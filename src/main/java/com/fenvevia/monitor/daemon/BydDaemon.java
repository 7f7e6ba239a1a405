/*
 * Runs as a standalone process that reads vehicle telemetry through reflection on vendor device
 * classes and streams it as JSON lines to local socket clients. main obtains a Context, stores the
 * device singletons in static fields, then starts a collector thread and a server thread before
 * parking the main thread in Looper.loop. The collector calls collectData about once per second,
 * and collectData writes the shared volatile caches. Each client thread reads those caches once
 * per second and formats them, so readers see the latest values without locking. Feature ids are
 * looked up by constant name and cached in featureCache.
 */
package com.fenvevia.monitor.daemon;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * BYD daemon.
 *
 * - Obtains a Context via ActivityThread
 * - Creates device singletons using getInstance(Context)
 * - Opens a socket server on port 18888
 * - Streams data as JSON to connected clients
 */
public class BydDaemon {
    private static final String TAG = "BYD_Daemon";
    /**
     * Bound on the loopback address only, so only processes on the same device can connect.
     */
    private static final int PORT = 18888;

    // BYD devices, accessed through reflection
    private static Object energyDevice;
    /**
     * Like energyDevice, these hold the singletons from createDevice, or null when the lookup
     * failed. The read helpers return their sentinel for a null device, so a missing device only
     * removes that source.
     */
    private static Object otaDevice;
    private static Object statisticDevice;
    private static Object engineDevice;
    private static Object speedDevice;
    /**
     * Read for the outside temperature and listener registration; it is left out of the summary
     * log in initDevices.
     */
    private static Object acDevice;
    /**
     * Resolved lazily by getFeatureId or scanFeatureIds. While it stays null, each lookup retries
     * Class.forName and returns -1.
     */
    private static Class<?> featureIdsClass;
    /**
     * Maps constant name to id. Only successful lookups are stored, so a missing name is looked up
     * again every cycle; it is written only by getFeatureId on the collector thread.
     */
    private static Map<String, Integer> featureCache = new HashMap<>();
    /**
     * One proxy shared by every registration, created from the listener interface of the first
     * device that matches.
     */
    private static Object listenerProxy = null;

    // Data caches
    private static volatile double highVoltage = -1;
    /**
     * Like highVoltage, these are written by the collector thread and read by client threads,
     * hence volatile. Clients receive the initial values (-1, -999, 0) until a reading is
     * accepted. Every field except highCurrent changes only when a reading passes its range check,
     * so the last good value is kept when later reads fail.
     */
    private static volatile double highCurrent = -1;
    private static volatile double voltage12v = -1;
    private static volatile int waterTemp = -999;
    private static volatile int soh = -1;
    private static volatile double soc = -1;
    private static volatile int motorRpm = 0;

    /**
     * Checked by the collector, server and client loops; nothing in this class sets it to false,
     * so those loops end only on interrupt, error or process exit.
     */
    private static boolean running = true;
    /**
     * Incremented only by collectData; it drives the first-cycle listener registration and the log
     * verbosity.
     */
    private static int collectCount = 0;

    public static void main(String[] args) {
        try {
            int uid = android.os.Process.myUid();
            log("═══ SentryEv Daemon Starting ═══");
            log("UID: " + uid + " PID: " + android.os.Process.myPid());

            // Set OOM protection
            setOomProtection();

            // Get Context via multiple fallbacks
            if (Looper.getMainLooper() == null) {
                // Looper.loop at the end of main needs a looper on this thread, and
                // prepareMainLooper makes this thread's looper the main one.
                Looper.prepareMainLooper();
            }
            Context context = getSystemContext();
            log("Context: " + (context != null ? context.toString() : "NULL"));

            // Without a Context the device fields stay null, so every read returns its sentinel
            // and clients keep getting the initial cache values.
            if (context != null) {
                // Initialize BYD Devices
                initDevices(context);
            } else {
                log("⚠️ No context - trying contextless init");
                initDevicesWithoutContext();
            }

            // Start data collector in background
            Thread collectorThread = new Thread(BydDaemon::collectLoop, "DataCollector");
            // Daemon threads do not keep the process alive on their own; the Looper.loop call
            // below does.
            collectorThread.setDaemon(true);
            collectorThread.start();

            // Start socket server
            Thread serverThread = new Thread(BydDaemon::startSocketServer, "SocketServer");
            serverThread.setDaemon(true);
            serverThread.start();

            log("✅ Daemon started! Socket on port " + PORT);

            // Keep main thread alive
            Looper.loop();

        } catch (Exception e) {
            // Any exception thrown before Looper.loop is reached ends the process with status 1.
            Log.e(TAG, "❌ Fatal error", e);
            System.exit(1);
        }
    }

    /**
     * Tries ActivityThread.currentApplication first, which returns null in a process without an
     * application. Otherwise it calls systemMain to create an ActivityThread and asks that object
     * for its system context. Both are platform methods reached by reflection, and any failure in
     * the second path returns null.
     */
    private static Context getSystemContext() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            
            // Method 1: ActivityThread.currentApplication()
            try {
                Method currentAppMethod = activityThreadClass.getMethod("currentApplication");
                Context ctx = (Context) currentAppMethod.invoke(null);
                if (ctx != null) {
                    log("Context via currentApplication");
                    return ctx;
                }
            } catch (Exception e) {
                log("currentApplication failed: " + e.getMessage());
            }

            // Method 2: systemMain -> getSystemContext
            Method systemMainMethod = activityThreadClass.getMethod("systemMain");
            // systemMain is static and returns the ActivityThread instance that getSystemContext
            // is then invoked on.
            Object activityThread = systemMainMethod.invoke(null);
            log("ActivityThread created: " + (activityThread != null));
            
            Method getSystemContextMethod = activityThreadClass.getMethod("getSystemContext");
            Context context = (Context) getSystemContextMethod.invoke(activityThread);
            log("System context: " + (context != null ? context.toString() : "NULL"));
            return context;

        } catch (Exception e) {
            log("Context error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Each createDevice call is independent, so a missing class leaves only its own field null.
     */
    private static void initDevices(Context context) {
        energyDevice = createDevice(context, "android.hardware.bydauto.energy.BYDAutoEnergyDevice");
        otaDevice = createDevice(context, "android.hardware.bydauto.ota.BYDAutoOtaDevice");
        statisticDevice = createDevice(context, "android.hardware.bydauto.statistic.BYDAutoStatisticDevice");
        engineDevice = createDevice(context, "android.hardware.bydauto.engine.BYDAutoEngineDevice");
        speedDevice = createDevice(context, "android.hardware.bydauto.speed.BYDAutoSpeedDevice");
        // Local Temperature (AC/HVAC)
        acDevice = createDevice(context, "android.hardware.bydauto.ac.BYDAutoAcDevice");
        
        // acDevice's result appears only in createDevice's own log line.
        log("Devices: energy=" + (energyDevice != null) +
                       " ota=" + (otaDevice != null) +
                       " stat=" + (statisticDevice != null) +
                       " engine=" + (engineDevice != null) +
                       " speed=" + (speedDevice != null));
    }

    /**
     * Loads each class only to log which ones exist. No field is set, so every device stays null
     * and all reads fall back to their sentinels.
     */
    private static void initDevicesWithoutContext() {
        // Only checks which device classes are present
        String[] names = {
            "android.hardware.bydauto.energy.BYDAutoEnergyDevice",
            "android.hardware.bydauto.ota.BYDAutoOtaDevice",
            "android.hardware.bydauto.statistic.BYDAutoStatisticDevice",
            "android.hardware.bydauto.engine.BYDAutoEngineDevice",
            "android.hardware.bydauto.speed.BYDAutoSpeedDevice",
            "android.hardware.bydauto.ac.BYDAutoAcDevice"
        };
        for (String name : names) {
            try {
                Class.forName(name);
                log("Class found: " + name);
            } catch (Exception e) {}
        }
    }

    /**
     * Calls the static getInstance(Context) on the named class. It catches Throwable, so a linkage
     * error while loading the class also returns null. The log uses the text after the last dot,
     * e.g. android.hardware.bydauto.ac.BYDAutoAcDevice is logged as BYDAutoAcDevice.
     */
    private static Object createDevice(Context context, String className) {
        try {
            Class<?> cls = Class.forName(className);
            Method getInstance = cls.getMethod("getInstance", Context.class);
            // A null instance is logged as NULL and stored, and the readers treat it like a
            // missing device.
            Object instance = getInstance.invoke(null, context);
            log("Device " + className.substring(className.lastIndexOf('.') + 1) + ": " + (instance != null ? "OK" : "NULL"));
            return instance;
        } catch (Throwable e) {
            log("Device " + className.substring(className.lastIndexOf('.') + 1) + " FAIL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs once per collector tick. Each metric is read from an ordered list of sources, moving on
     * while the current value is missing or outside a plausibility range. The shared cache is
     * written only when the final value is in range, except for highCurrent. Ids are resolved by
     * name on each call but come from featureCache after the first success.
     */
    private static void collectData() {
        collectCount++;
        // True for the first five calls and then every 30th, e.g. calls 1 to 5, 30, 60 and 90.
        boolean verbose = (collectCount <= 5 || collectCount % 30 == 0);

        // Registration happens only on the first call. registerDeviceListener returns early for a
        // null device, so a device that was missing then is never registered.
        if (collectCount == 1) {
            int[] energyFids = {
                getFeatureId("ENERGY_HIGH_SIDE_VOLTAGE"),
                getFeatureId("ENERGY_DC_BUS_VOLTAGE")
            };
            int engineFid = getFeatureId("ENGINE_FRONT_MOTOR_SPEED");
            int acFid = getFeatureId("AC_TEMP_OUT");
            
            registerDeviceListener(energyDevice, energyFids, "EnergyDevice");
            registerDeviceListener(engineDevice, new int[]{engineFid}, "EngineDevice");
            registerDeviceListener(acDevice, new int[]{acFid}, "AcDevice");
        }

        // === HIGH VOLTAGE (Multi-Device Cross-Scan) ===
        int fidSide     = getFeatureId("ENERGY_HIGH_SIDE_VOLTAGE");
        int fidDc       = getFeatureId("ENERGY_DC_BUS_VOLTAGE");
        int fidMotorBus = getFeatureId("GB_FRONT_MOTOR_BUS_VOLTAGE");
        int fidMotorIn  = getFeatureId("ENGINE_MOTOR_INPUT_VOLTAGE");
        int fidStatHigh = getFeatureId("STATISTIC_HIGHEST_BATTERY_VOLTAGE");

        // 1. Cross-scan every feature id on every device
        double bestHv = -1; String hvPath = "NONE";
        // allDevs and allDevTypes are paired by index: allDevTypes[di] is the device type passed with
        // allDevs[di]. Null slots are skipped, so their ids are never read.
        Object[] allDevs = {energyDevice, engineDevice, statisticDevice, otaDevice, otaDevice, speedDevice, null, null, null};
        int[] allDevTypes = {1006, 1012, 1014, 1018, 1032, 1015, 1001, 1008, 1011};
        // Indexed by feature position fi, so it must stay in the same order as allFids.
        String[] sourceLabels = {"SIDE", "DC", "GB", "ENGINE", "STAT_HIGH"};
        
        // Ids that resolve to -1 are skipped, so a missing constant only removes that feature from
        // the scan.
        int[] allFids = {fidSide, fidDc, fidMotorBus, fidMotorIn, fidStatHigh};
        // With every device and id present, this is 5 features times 6 non-null devices, which
        // makes 30 reflective reads per cycle.
        for (int fi = 0; fi < allFids.length; fi++) {
            if (allFids[fi] == -1) continue;
            for (int di = 0; di < allDevs.length && 9 > di; di++) {
                if (allDevs[di] == null) continue;
                double val = readDouble(allDevs[di], allDevTypes[di], allFids[fi]);
                // Only readings strictly between 0 and 1000 count, so readDouble's -1 and a 0 are
                // rejected. For example, 402.5 from SIDE@1006 and then 398.0 from DC@1012 leave
                // bestHv at 398.0 with hvPath DC@1012.
                if (val > 0 && val < 1000) {
                    if (bestHv <= 0 || val < bestHv) { // Keep the lowest plausible value
                        bestHv = val;
                        hvPath = sourceLabels[fi] + "@" + allDevTypes[di];
                    }
                }
                // The per-read trace is logged only during the first three cycles.
                if (collectCount <= 3 && verbose) {
                    log("  HV_SCAN: " + sourceLabels[fi] + "(fid=" + allFids[fi] + ") @dev=" + allDevTypes[di] + " => " + val);
                }
            }
        }

        // 2. Fallback to API if cross-scan failed
        double finalHv = bestHv;
        String finalPath = hvPath;

        // Both direct getters are called every cycle, but their values are used only when the
        // earlier step left finalHv at or below 0.
        double dhv = callDoubleMethod(energyDevice, "getHighVoltage");
        double ehv = callDoubleMethod(energyDevice, "getElecBatteryVoltage");
        if (finalHv <= 0) {
            if (dhv > 0 && dhv < 1000) { finalHv = dhv; finalPath = "direct"; }
        }
        if (finalHv <= 0) {
            if (ehv > 0 && ehv < 1000) { finalHv = ehv; finalPath = "elec"; }
        }
        // highVoltage keeps its previous value when every source failed.
        if (finalHv > 0) highVoltage = finalHv;
        if (verbose) log("HV: best=" + finalHv + " (" + finalPath + ")");

        // === HIGH CURRENT ===
        int fidHS = getFeatureId("ENERGY_HIGH_SIDE_CURRENT");
        // hsv is accepted whenever it is not exactly -1.0, so zero and negative readings are
        // stored. The fallbacks below test the shared cache, so once any cycle has stored a value
        // they are skipped in later cycles even when this read fails.
        if (fidHS != -1) {
            double hsv = readDouble(energyDevice, 1006, fidHS);
            if (hsv != -1.0) highCurrent = hsv;
        }
        if (highCurrent == -1) {
            double hc = callDoubleMethod(energyDevice, "getHighCurrent");
            if (hc != -1.0) highCurrent = hc;
        }
        if (highCurrent == -1) {
            double elecCur = callDoubleMethod(energyDevice, "getElecBatteryCurrent");
            if (elecCur != -1.0) highCurrent = elecCur;
        }
        // === 12V BATTERY ===
        // OTA device read on device types 1018 and 1032
        int fidOtaP = getFeatureId("OTA_BATTERY_POWER_VOLTAGE");
        int fidOtaB = getFeatureId("OTA_BATTERY_VOLTAGE");
        // Each read becomes -1 when its id is missing, which fails the 6 to 17 check below.
        double ota18p = (fidOtaP != -1) ? readDouble(otaDevice, 1018, fidOtaP) : -1;
        double ota32p = (fidOtaP != -1) ? readDouble(otaDevice, 1032, fidOtaP) : -1;
        double ota18b = (fidOtaB != -1) ? readDouble(otaDevice, 1018, fidOtaB) : -1;
        
        // The first in-range reading wins, in the order 1018 power, 1032 power, 1018 battery. For
        // example, ota18p 0.0 and ota32p 12.6 store 12.6. If none is in range, voltage12v is
        // unchanged.
        if (ota18p >= 6 && ota18p <= 17) voltage12v = ota18p;
        else if (ota32p >= 6 && ota32p <= 17) voltage12v = ota32p;
        else if (ota18b >= 6 && ota18b <= 17) voltage12v = ota18b;
        
        if (verbose) log("12V: " + ota18p + "/" + ota32p + "/" + ota18b);

        // === TEMPERATURE (Multi-Source Scan) ===
        int fidAcOut = getFeatureId("AC_TEMP_OUT");
        int fidOtaSubTemp = getFeatureId("AC_CMD_OTA_SUB_BATTERY_TEMPRATURE");
        int fidDcPortTemp = getFeatureId("ENERGY_DC_CHARGING_PORT_TEMP");
        
        // The starting -999, and the -999 returned by failed reads, both fail the (-40, 200) test,
        // so each later step runs until a source returns a value inside that range.
        int temp = -999;
        
        // 1. AC outside temperature
        if (fidAcOut != -1) temp = readInt(acDevice, 1000, fidAcOut);
        
        // 2. OTA sub battery temperature
        if ((temp <= -40 || temp >= 200) && fidOtaSubTemp != -1) temp = readInt(otaDevice, 1018, fidOtaSubTemp);
        // The same id is tried on device type 1032 when 1018 gave nothing usable.
        if ((temp <= -40 || temp >= 200) && fidOtaSubTemp != -1) temp = readInt(otaDevice, 1032, fidOtaSubTemp);

        // 3. DC charging port temperature
        if ((temp <= -40 || temp >= 200) && fidDcPortTemp != -1) temp = readInt(energyDevice, 1006, fidDcPortTemp);

        // 4. Fallbacks
        if (temp <= -40 || temp >= 200) temp = callIntMethod(energyDevice, "getWaterTemp");
        if (temp <= -40 || temp >= 200) temp = callIntMethod(energyDevice, "getElecMcuTemp");
        if (temp <= -40 || temp >= 200) temp = callIntMethod(energyDevice, "getElecBatteryTemperature");
        if (temp <= -40 || temp >= 200) temp = callIntMethod(engineDevice, "getWaterTemp");

        // Final vetting
        if (temp > -40 && temp < 200) waterTemp = temp;

        // Logs the last candidate, which may be an out-of-range value that was not stored.
        if (verbose) log("TEMP: wt=" + temp + " fids=[" + fidAcOut + "," + fidOtaSubTemp + "," + fidDcPortTemp + "]");

        // === SOH ===
        int fidSohStat = getFeatureId("STATISTIC_BATTERY_HEALTHY_INDEX");
        // -10011 shows up in the log when the id is missing, and since it is outside 0 to 100, soh
        // is left unchanged.
        int sohReading = -10011;
        if (fidSohStat != -1) sohReading = readInt(statisticDevice, 1014, fidSohStat);
        if (sohReading >= 0 && sohReading <= 100) soh = sohReading;
        if (verbose) log("SOH: fid(" + fidSohStat + ")=" + sohReading);

        // === SOC ===
        int fidEbSoc = getFeatureId("STATISTIC_ELEC_PERCENTAGE");
        double socReading = -1;
        if (fidEbSoc != -1) socReading = readDouble(statisticDevice, 1014, fidEbSoc);
        // Both 0 and 100 are accepted; readDouble's -1 failure value is not.
        if (socReading >= 0 && socReading <= 100) soc = socReading;

        // === RPM ===
        int fidES = getFeatureId("ENGINE_FRONT_MOTOR_SPEED");
        int rpm = -999;
        // -999 and any value outside (0, 16000] move on to the rear motor id and then the getters.
        // A motor reading 0 is also treated as missing, which leaves motorRpm at its last positive
        // value.
        if (fidES != -1) rpm = readInt(engineDevice, 1012, fidES);
        
        if (rpm <= 0 || rpm > 16000) {
            int fidSpeedRear = getFeatureId("ENGINE_REAR_MOTOR_SPEED");
            if (fidSpeedRear != -1) rpm = readInt(engineDevice, 1012, fidSpeedRear);
        }
        if (rpm <= 0 || rpm > 16000) rpm = callIntMethod(engineDevice, "getEngineSpeed");
        if (rpm <= 0 || rpm > 16000) rpm = callIntMethod(energyDevice, "getMotorSpeed");
        if (rpm > 0 && rpm <= 16000) motorRpm = rpm;
        if (verbose) log("RPM: fid(" + fidES + ")=" + rpm);
    }

    /**
     * Calls a public no-argument getter by name. A missing method, a non-Number result or a thrown
     * exception yields -1.0, which callers treat as no value.
     */
    private static double callDoubleMethod(Object device, String methodName) {
        if (device == null) return -1.0;
        try {
            Method m = device.getClass().getMethod(methodName);
            Object result = m.invoke(device);
            if (result instanceof Number) return ((Number) result).doubleValue();
        } catch (Throwable e) {}
        return -1.0;
    }

    /**
     * Integer counterpart with the sentinel -999. intValue truncates a fractional result, e.g.
     * 23.7 becomes 23.
     */
    private static int callIntMethod(Object device, String methodName) {
        if (device == null) return -999;
        try {
            Method m = device.getClass().getMethod(methodName);
            Object result = m.invoke(device);
            if (result instanceof Number) return ((Number) result).intValue();
        } catch (Throwable e) {}
        return -999;
    }

    /**
     * Looks up getDouble(int, int) through findMethod, so a non-public or inherited declaration
     * also works. NaN and the constant compared below are both mapped to -1.0.
     */
    private static double readDouble(Object device, int deviceType, int fid) {
        if (device == null) return -1.0;
        try {
            Method m = findMethod(device.getClass(), "getDouble", int.class, int.class);
            if (m != null) {
                double v = ((Number) m.invoke(device, deviceType, fid)).doubleValue();
                if (Double.isNaN(v) || v == -2.147482645E09) return -1.0;
                return v;
            }
        } catch (Throwable e) {}
        return -1.0;
    }

    /**
     * Calls get(int, int) with the same arguments. It applies no sentinel mapping, so callers rely
     * on their own range checks. A null result throws inside the try and yields -999.
     */
    private static int readInt(Object device, int deviceType, int fid) {
        if (device == null) return -999;
        try {
            Method m = findMethod(device.getClass(), "get", int.class, int.class);
            if (m != null) {
                return ((Number) m.invoke(device, deviceType, fid)).intValue();
            }
        } catch (Throwable e) {}
        return -999;
    }

    /**
     * Reads a public static int constant by field name. A missing field returns -1 silently each
     * time. A missing class is logged on every call, because featureIdsClass stays null.
     */
    private static int getFeatureId(String name) {
        if (featureCache.containsKey(name)) return featureCache.get(name);
        if (featureIdsClass == null) {
            try {
                featureIdsClass = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds");
            } catch (Exception e) {
                log("BYDAutoFeatureIds class NOT found: " + e.getMessage());
                return -1;
            }
        }
        try {
            Field f = featureIdsClass.getField(name);
            // getInt(null) works only for static fields; an instance or non-int field throws and
            // ends in the empty catch, which returns -1.
            int val = f.getInt(null);
            featureCache.put(name, val);
            return val;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Walks from base up the superclass chain, because getDeclaredMethod sees non-public methods
     * but not inherited ones. setAccessible lets a private match be invoked. Interfaces are not
     * searched.
     */
    private static Method findMethod(Class<?> base, String name, Class<?>... types) {
        Class<?> curr = base;
        while (curr != null) {
            try {
                Method m = curr.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                curr = curr.getSuperclass();
            }
        }
        return null;
    }

    private static void handleClient(Socket socket) {
        // One thread per client, so a slow client blocks neither accept nor the other clients.
        new Thread(() -> serveClient(socket), "ClientHandler").start();
    }

    /**
     * Sends a snapshot line every second until a write fails. isClosed turns true only after a
     * local close, so a remote disconnect ends the loop through the write exception. The volatile
     * fields are read one by one, so one line can mix values from two collection cycles.
     */
    private static void serveClient(Socket client) {
        try {
            OutputStream out = client.getOutputStream();
            while (running && !client.isClosed()) {
                // Locale.US keeps the decimal point a dot. Before any reading the line is
                // {"hv":-1.0,"hc":-1.0,"v12":-1.0,"temp":-999,"soh":-1,"soc":-1.0,"rpm":0}.
                String json = String.format(Locale.US,
                    "{\"hv\":%.1f,\"hc\":%.1f,\"v12\":%.1f,\"temp\":%d,\"soh\":%d,\"soc\":%.1f,\"rpm\":%d}\n",
                    highVoltage, highCurrent, voltage12v, waterTemp, soh, soc, motorRpm
                );
                // The payload is plain ASCII, so the default charset used by getBytes does not
                // change the bytes.
                out.write(json.getBytes());
                out.flush();
                Thread.sleep(1000); // 1 FPS
            }
        } catch (Exception e) {
            // Client disconnected
            Log.d(TAG, "Client disconnected: " + e.getMessage());
        } finally {
            // Runs on every exit path, so the socket is released whether the loop ended normally
            // or by exception.
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes -1000 to this process's oom_score_adj through a shell. Lowering that value needs
     * elevated privileges. The success line is logged once the shell exits, whatever its exit
     * status.
     */
    private static void setOomProtection() {
        try {
            Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo -1000 > /proc/" + android.os.Process.myPid() + "/oom_score_adj"}).waitFor();
            Log.i(TAG, "🛡️ OOM protection set (oom_score_adj=-1000)");
        } catch (Exception e) {
            Log.w(TAG, "OOM protection failed: " + e.getMessage());
        }
    }

    /**
     * Binds to loopback with a backlog of 50. An accept error is logged and the loop keeps going.
     * A bind failure ends only this thread, and the collector keeps running.
     */
    private static void startSocketServer() {
        try {
            ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            Log.i(TAG, "🔌 Socket server listening on port " + PORT);
            while (running) {
                try {
                    Socket client = server.accept();
                    Log.i(TAG, "🔌 Client connected");
                    handleClient(client);
                } catch (Exception e) {
                    if (running) Log.w(TAG, "Accept error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Server failed: " + e.getMessage());
        }
    }

    /**
     * An interrupt ends the loop. Other exceptions are logged and followed by a 5-second pause
     * before the next try.
     */
    private static void collectLoop() {
        while (running) {
            try {
                collectData();
                Thread.sleep(1000); // 1 Hz
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.w(TAG, "Data collection error: " + e.getMessage());
                try { Thread.sleep(5000); } catch (InterruptedException ex) { break; }
            }
        }
    }

    /**
     * Picks the first public registerListener whose parameters are an interface with Listener in
     * its simple name and an int[], then registers the shared proxy for the given ids. getMethods
     * returns methods in no fixed order, so when several match, which one is picked is not fixed.
     */
    private static void registerDeviceListener(Object device, int[] featureIds, String tag) {
        if (device == null || featureIds == null || featureIds.length == 0) return;
        try {
            Method registerMethod = null;
            for (Method m : device.getClass().getMethods()) {
                if (m.getName().equals("registerListener") && m.getParameterTypes().length == 2) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0].isInterface() && params[0].getSimpleName().contains("Listener") && params[1] == int[].class) {
                        registerMethod = m;
                        break;
                    }
                }
            }
            
            if (registerMethod == null) {
                log("⚠️ No registerListener(Interface, int[]) found for " + tag);
                return;
            }

            Class<?> listenerInterface = registerMethod.getParameterTypes()[0];
            log("ℹ️ Found listener interface: " + listenerInterface.getName() + " for " + tag);

            // The proxy is built only once, from the first matched interface. If a later device
            // expects a different interface, its invoke throws and the catch below logs the
            // failure.
            if (listenerProxy == null) {
                listenerProxy = Proxy.newProxyInstance(
                    listenerInterface.getClassLoader(),
                    new Class<?>[] { listenerInterface },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            // Object methods are answered here, so hashing or comparing the proxy
                            // never reaches the event logging.
                            if (methodName.equals("hashCode")) return System.identityHashCode(proxy);
                            if (methodName.equals("equals")) return proxy == args[0];
                            if (methodName.equals("toString")) return "BYDAutoListenerProxy";

                            // Events with at least three arguments are logged as device, feature
                            // id and value by position. The values are only logged and never
                            // written to the caches.
                            if (args != null && args.length >= 3) {
                                log("➡️ Listener EVENT [" + methodName + "]: dev=" + args[0] + " fid=" + args[1] + " val=" + args[2]);
                            } else {
                                log("➡️ Listener EVENT [" + methodName + "]");
                            }
                            
                            // Only int and boolean get a primitive default; a listener method with
                            // another primitive return type would get null, and the proxy call
                            // would throw NullPointerException.
                            Class<?> retType = method.getReturnType();
                            if (retType == int.class) return 0;
                            if (retType == boolean.class) return true;
                            return null;
                        }
                    });
            }

            registerMethod.invoke(device, listenerProxy, featureIds);
            log("✅ Registered listener on " + tag + " for " + featureIds.length + " features");
        } catch (Exception e) {
            log("⚠️ Failed to register listener on " + tag + ": " + e.getMessage());
        }
    }

    /**
     * Logs the public methods whose lower-cased names contain any of the five keywords, along with
     * their parameter types by simple name.
     */
    private static void scanDeviceMethods(Object device, String tag) {
        if (device == null) return;
        Method[] methods = device.getClass().getMethods();
        int found = 0;
        for (Method m : methods) {
            String name = m.getName().toLowerCase();
            if (name.contains("register") || name.contains("listen") || name.contains("callback") || name.contains("start") || name.contains("init")) {
                StringBuilder sb = new StringBuilder();
                for (Class<?> pt : m.getParameterTypes()) {
                    sb.append(pt.getSimpleName()).append(", ");
                }
                // Drops the trailing ", " after the last parameter. A no-argument method leaves
                // the builder empty and prints ().
                if (sb.length() > 0) sb.setLength(sb.length() - 2);
                log("  METHOD [" + tag + "]: " + m.getName() + "(" + sb.toString() + ")");
                found++;
            }
        }
        log("Scan methods for " + tag + ": found " + found + " methods");
    }

    /**
     * Matches public field names by case-insensitive substring and logs each int value in decimal
     * and hex, e.g. a value of 255 is logged as 255 (0xff).
     */
    private static void scanFeatureIds(String keyword) {
        if (featureIdsClass == null) {
            try {
                featureIdsClass = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds");
            } catch (Exception e) { return; }
        }
        Field[] fields = featureIdsClass.getFields();
        int count = 0;
        for (Field f : fields) {
            String name = f.getName();
            if (name.toUpperCase().contains(keyword.toUpperCase())) {
                try {
                    // A non-int field throws on getInt and is skipped without being counted.
                    int val = f.getInt(null);
                    log("  FID: " + name + " = " + val + " (0x" + Integer.toHexString(val) + ")");
                    count++;
                } catch (Exception e) {}
            }
        }
        log("Scan '" + keyword + "': found " + count + " fields");
    }

    /**
     * Appends a timestamped line to a fixed log file, opening and closing it on every call, and
     * then writes to logcat. A file error is ignored, so the logcat line is still written.
     */
    private static void log(String msg) {
        try {
            String time = new Date().toString();
            String logMsg = time + " - " + msg + "\n";
            // Append mode keeps lines from earlier runs, and try-with-resources closes the stream
            // even when the write fails.
            try (FileOutputStream fos = new FileOutputStream("/data/local/tmp/byd_daemon.log", true)) {
                fos.write(logMsg.getBytes());
            }
        } catch (Exception e) {}
        Log.i(TAG, msg);
    }
}
