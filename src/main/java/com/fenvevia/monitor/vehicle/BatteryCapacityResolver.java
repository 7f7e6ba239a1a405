package com.fenvevia.monitor.vehicle;

import R.AppLog;
import R.BackgroundTask;

import com.fenvevia.monitor.CloudMonitorService;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * BatteryCapacityResolver — multi-tier descoberta da capacidade do banco
 *
 * Ordem usada por resolve():
 *   1. Override do user (mais alta)
 *   2. Calibração real do user (kWh entregue / ΔSoC%)
 *   3. Instant estimate / detecção automática persistida (VIN, system property, BMS)
 *   4. Lookup server-side por autoType (KEY_SERVER_LOOKUP)
 *   5. Tabela local por autoType
 *   6. Contagem de células (tensão do pack / tensão média da célula)
 *   7. Último valor detectado
 *   8. Fallback global: 60.48 kWh
 */
public class BatteryCapacityResolver {

    private static final String PREFS = "byd_battery_meta";
    private static final String KEY_OVERRIDE = "override_kwh";
    private static final String KEY_CALIBRATED = "calibrated_kwh";
    private static final String KEY_DETECTED = "detected_kwh";
    private static final String KEY_CELL_COUNT = "cell_count";
    private static final String KEY_MODEL_HINT = "model_hint";
    // Valor cru retornado por getBatteryCapacity() do BMS
    private static final String KEY_BMS_CAP_RAW = "bms_cap_raw";
    // Cache de ro.product.model lido via SystemProperties
    private static final String KEY_RO_PRODUCT_MODEL = "ro_product_model_cached";
    // Server lookup: preenchido pelo lookup HTTP por autoType.
    private static final String KEY_SERVER_LOOKUP = "server_lookup_kwh";
    private static final String KEY_VIN_CACHED = "vin_cached";
    // Instant estimate: kWh restante / (SoC% / 100) — útil pra modelos que
    // não estão na tabela sem precisar dirigir pra calibrar.
    private static final String KEY_INSTANT_EST = "instant_est_kwh";
    private static final String KEY_INSTANT_EST_AT = "instant_est_ts";

    // Throttle de 15s entre tentativas de autoDetect.
    private static final String KEY_AUTODETECT_LAST_TRY = "autodetect_last_try";

    /**
     * Executa o lookup server-side BLOCKING.
     */
    public static void runServerLookup(BydDataReader reader, Context ctx) {
        lookupServerCapacity(reader, ctx);
    }

    /**
     * Auto-detect que NÃO usa HTTP server. Fontes em ordem:
     *   1. VIN BYD decoder (só com confiança "high")
     *   2. ro.product.model e outras system properties mapeadas → kWh conhecido
     *   3. BMS direct getBatteryCapacity (Wh, Ah ou kWh)
     *   4. Instant estimate (kWh restante / SoC%) — snap-to-grid
     */
    public static boolean autoDetectCapacityFromHal(Context ctx, BydDataReader reader) {
        StringBuilder report = new StringBuilder("BatteryAutoDetect:");

        // ── VIN decoder ──
        try {
            String vin = reader.getVIN();
            if (vin != null && vin.length() >= 8) {
                // The VIN is cached before decoding, so the diagnostics keep it even if
                // VinDecoder.decode throws.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_VIN_CACHED, vin)
                        .apply();
                VinDecoder.Decoded decoded = VinDecoder.decode(vin);
                report.append(" vin=").append(vin)
                        .append(" decoded=").append(decoded.model)
                        .append(" kwh=").append(decoded.kwh)
                        .append(" conf=").append(decoded.confidence);
                // Only a "high" confidence decode is persisted. Lower confidence falls through to
                // the system properties and the BMS.
                if (decoded.kwh > 0 && "high".equals(decoded.confidence)) {
                    // Every successful source writes KEY_INSTANT_EST, which resolve() checks
                    // before the server lookup, autoType table and cell count. After any tier here
                    // returns true, only an override or calibration outranks the stored value
                    // until reset().
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putFloat(KEY_INSTANT_EST, (float) decoded.kwh)
                            .remove(KEY_SERVER_LOOKUP)
                            .putString(KEY_MODEL_HINT, decoded.model + " [VIN: " + decoded.matchedPrefix + "] → " + decoded.kwh + " kWh")
                            .apply();
                    AppLog.log(report + " → PERSISTED via VIN");
                    return true;
                }
            }
        } catch (Throwable t) {
            // VIN indisponível ou decoder falhou — segue pros próximos métodos
        }

        // ── ro.product.model ──
        String carType = getCarTypeFromSystem();
        report.append(" model='").append(carType).append("'");
        if (carType != null && !carType.isEmpty()) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_RO_PRODUCT_MODEL, carType)
                    .apply();
        }

        // ── tentar via multiples nomes de propriedades + match parcial ──
        // Em alguns DiLink, a property real e diferente ("persist.sys.byd.car.type"
        // ou outra). Tenta varios nomes e aceita match parcial (contains).
        String[] hit = findCarTypeMultiSource();
        if (hit != null) {
            String prop = hit[0];
            String val = hit[1];
            // hit[2] is the String.valueOf of a double built in findCarTypeMultiSource, so parsing
            // it back yields the same value. If a third element of another form were placed there,
            // this would throw outside any try block.
            double cap = Double.parseDouble(hit[2]);
            report.append(" hit[").append(prop).append("]='").append(val).append("' mapped=").append(cap);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putFloat(KEY_INSTANT_EST, (float) cap)
                    .remove(KEY_SERVER_LOOKUP)
                    .putString(KEY_MODEL_HINT, prop + "='" + val + "' → " + cap + " kWh")
                    .apply();
            AppLog.log(report + " → PERSISTED via " + prop);
            return true;
        }

        // ── BMS direct API `getBatteryCapacity` ──
        // O valor vem em Wh ou Ah dependendo do firmware.
        try {
            int bmsCapDirect = reader.getBatteryCapacity();
            report.append(" bmsCapRaw=").append(bmsCapDirect);
            if (bmsCapDirect > 0) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_BMS_CAP_RAW, bmsCapDirect)
                        .apply();
            }
            if (bmsCapDirect > 0) {
                double kwh;
                String fmt;
                // The unit is guessed from magnitude. Above 1000 it is read as Wh, so 60480 gives
                // 60.48 kWh. From 100 to 300 it is read as Ah and mapped through mapAhToKwh.
                // Anything else is read as kWh. Exactly 1000 falls to the kWh branch and is then
                // rejected by the range check below.
                if (bmsCapDirect > 1000) { kwh = bmsCapDirect / 1000.0; fmt = "Wh"; }
                else if (bmsCapDirect >= 100 && bmsCapDirect <= 300) { kwh = mapAhToKwh(bmsCapDirect); fmt = "Ah"; }
                else { kwh = bmsCapDirect; fmt = "kWh"; }
                report.append("(").append(fmt).append(")=").append(kwh);
                // This range check also filters the other branches. An Ah value missing from
                // mapAhToKwh returns -1, and a raw value of 301 to 1000 read as kWh is far too
                // large, so neither is stored and detection falls through to the instant estimate.
                if (kwh > 10 && kwh < 200) {
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putFloat(KEY_INSTANT_EST, (float) kwh)
                            .remove(KEY_SERVER_LOOKUP)
                            .putString(KEY_MODEL_HINT, "BMS direct getBatteryCapacity=" + bmsCapDirect + fmt + " → " + kwh + " kWh")
                            .apply();
                    AppLog.log(report + " → PERSISTED via BMS direct");
                    return true;
                }
            }
        } catch (Throwable t) {
            // Normal — BMS can return invalid or the constant fails
        }

        // ── FALLBACK: instant estimate from live kWh / SoC ──
        double instantEst = instantEstimate(reader);
        report.append(" instantEst=").append(instantEst);
        if (instantEst > 0) {
            recordInstantEstimate(ctx, instantEst);
            // Invalida cache server-lookup pra forçar uso da estimativa nova
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_SERVER_LOOKUP)
                    .apply();
            AppLog.log(report + " → PERSISTED via instant-estimate");
            return true;
        }

        AppLog.log(report + " → NADA persistido (nenhum método funcionou)");
        return false;
    }

    /**
     * Capacidade nominal e nome do modelo por autoType.
     * Retorna {kWh, modelo} ou {-1.0, null} se o autoType não é conhecido.
     */
    private static Object[] capacityByAutoType(int autoType) {
        switch (autoType) {
            case 23: return new Object[]{82.56, "BYD Seal SE"};
            case 28: return new Object[]{85.4, "BYD Han EV"};
            case 30: return new Object[]{91.3, "BYD Sealion 7 base"};
            case 31: return new Object[]{50.3, "BYD Yuan EV antigo"};
            case 39: return new Object[]{76.9, "BYD Han SAEV"};
            case 40: return new Object[]{60.48, "BYD T35 / Yuan plus"};
            case 41: return new Object[]{91.3, "BYD Sealion 7 EV"};
            case 44: return new Object[]{49.92, "BYD Yuan Pro / MEE"};
            case 49: return new Object[]{86.4, "BYD Tang EA EV"};
            case 72: return new Object[]{85.44, "BYD Han Champion Edition"};
            case 92: return new Object[]{71.8, "BYD Song Plus EV"};
            case 95: return new Object[]{44.9, "BYD Dolphin EU"};
            case 96: return new Object[]{30.7, "BYD Atto 1"};
            case 98: return new Object[]{60.48, "BYD Yuan Plus EV"};
            case 108: return new Object[]{60.48, "BYD Atto 3 / Yuan Plus EU"};
            case 109: return new Object[]{60.48, "BYD Yuan Plus EU"};
            case 117: return new Object[]{38.88, "BYD Dolphin Mini / Seagull"};
            case 124: return new Object[]{60.48, "BYD Yuan Plus 2021 EV"};
            case 127: return new Object[]{30.7, "BYD Dolphin (base China)"};
            case 128: return new Object[]{71.8, "BYD Sealion 5"};
            case 138: return new Object[]{32.0, "BYD Yuan UP"};
            case 146: return new Object[]{82.56, "BYD Seal (ESEA)"};
            case 147: return new Object[]{85.44, "BYD Han Sport"};
            case 149: return new Object[]{60.48, "BYD Atto 3 / Yuan Plus"};
            case 150: return new Object[]{87.0, "BYD Sealion 6 EV"};
            case 152: return new Object[]{71.8, "BYD Sealion / UXE"};
            case 153: return new Object[]{71.8, "BYD Sealion / SF"};
            case 162: return new Object[]{85.44, "BYD Han L"};
            case 173: return new Object[]{85.44, "BYD Han FG"};
            case 174: return new Object[]{60.48, "BYD Atto 4 EV"};
            case 175: return new Object[]{60.48, "BYD Atto 4"};
            case 186: return new Object[]{60.48, "BYD Dolphin Plus (Atto 2 Plus)"};
            case 188: return new Object[]{82.56, "BYD Seal HK"};
            case 215: return new Object[]{38.0, "BYD Dolphin Mini BR (EQ)"};
            case 251: return new Object[]{60.48, "BYD Atto 3 Extended"};
            case 280: return new Object[]{60.48, "BYD Atto 2 / TE HK"};
            default: return new Object[]{-1.0, null};
        }
    }

    /**
     * Drop-in: dispara lookup em thread própria, popula KEY_SERVER_LOOKUP.
     * Fire-and-forget — caller pode chamar resolve() imediatamente.
     */
    public static void fetchServerLookupAsync(Context ctx, BydDataReader reader) {
        new Thread(new BackgroundTask(reader, ctx, 14), "BatteryServerLookup").start();
    }

    /**
     * Tenta multiples fontes pra achar o modelo do carro. Em DiLink as
     * propriedades customizadas podem ter nomes diferentes.
     * Aceita match parcial (contains) — ex: "BYD Tang SSI67-ABC" cobre.
     * Returns [propName, valueFound, estimatedKwh] or null se nada achou.
     */
    public static String[] findCarTypeMultiSource() {
        String[] propNames = {
            "ro.product.model",
            "ro.product.device",
            "ro.product.name",
            "ro.product.vendor.model",
            "ro.product.vendor.device",
            "ro.product.system.model",
            "ro.boot.product.hardware.sku",
            "ro.boot.bydauto.model",          // BYD-specific guess
            "persist.sys.byd.car.model",      // BYD-specific guess
            "persist.sys.byd.car.type",
            "byd.car.type",
            "byd.auto.model"
        };
        // The list order sets priority: the first property whose value maps to a known model wins,
        // even if a later one is more specific.
        for (int i = 0; i < propNames.length; i++) {
            String prop = propNames[i];
            String val = getSystemProperty(prop);
            if (val != null) {
                double kwh = mapCarTypeToCapacity(val);
                if (kwh > 0) {
                    return new String[]{prop, val, String.valueOf(kwh)};
                }
            }
        }
        return null;
    }

    public static String getCarTypeFromSystem() {
        return getSystemProperty("ro.product.model");
    }

    /**
     * Mapeamento heuristico de ro.product.model → kWh conhecido.
     * Match case-insensitive com substring. Retorna a capacidade nominal do
     * modelo, ou -1 se nenhum modelo bate. Se ano importa, ajuste via override
     * ou use a calibração.
     */
    public static double mapCarTypeToCapacity(String carType) {
        if (carType == null || carType.isEmpty()) return -1;
        String t = carType.toUpperCase();

        // Sealion 6 — testado antes dos outros "SEALION" pra evitar fallthrough.
        if (t.contains("SEALION 6") || t.contains("SEALION6") || t.contains("SEA LION 6")) return 87.0;

        // Sealion
        if (t.contains("SEALION") || t.contains("SEA LION")) return 91.3;
        // Seal U-series
        if (t.contains("SEAL U") || t.contains("SEALU") || t.contains("SEAL-U") || t.contains("S7")) return 71.8;
        if (t.contains("SEAL")) return 82.56;

        // Han
        if (t.contains("HAN") || t.contains("DM-P")) return 85.44;

        // Tang
        if (t.contains("TANG")) return 108.8;

        // Atto 3 / Yuan Plus
        if (t.contains("ATTO 3") || t.contains("ATTO3") || t.contains("YUAN PLUS")) return 60.48;
        if (t.contains("ATTO 2") || t.contains("ATTO2")) return 44.9;
        if (t.contains("ATTO 1") || t.contains("ATTO1")) return 30.08;

        // Yuan Pro compacto
        if (t.contains("YUAN PRO")) return 38.0;
        if (t.contains("YUAN")) return 60.48;   // default Yuan family

        // Dolphin family: Mini (38.0) vs Plus (60.48) vs standard (44.9)
        if (t.contains("DOLPHIN MINI") || t.contains("SEAGULL")) return 38.0;
        if (t.contains("DOLPHIN PLUS") || t.contains("DOLPHIN+")) return 60.48;
        if (t.contains("DOLPHIN")) return 44.9;

        // E6 / Song / QIN / EA1
        if (t.contains("E6")) return 71.7;
        if (t.contains("SONG")) return 71.8;
        if (t.contains("QIN")) return 56.4;
        if (t.contains("EA1")) return 38.0;

        return -1;
    }

    /**
     * Snap kWh computado pra capacidade BYD conhecida se diferença < 10%.
     * Retorna a capacidade mais próxima, ou -1 se nenhuma está dentro da margem.
     */
    public static double matchNearestCapacity(double rawKwh) {
        double[] known = {38.0, 44.9, 56.4, 60.48, 71.8, 82.56, 85.44, 108.8};
        double best = -1;
        double bestDelta = Double.MAX_VALUE;
        for (int i = 0; i < known.length; i++) {
            double k = known[i];
            double delta = Math.abs(rawKwh - k);
            // The margin is relative to the known value, and the closest match by absolute
            // distance wins. A raw 58.0 is within 10% of both 56.4 (1.6 away) and 60.48 (2.48
            // away), so it snaps to 56.4. A raw 95.0 is 11.2% from 85.44 and 12.7% from 108.8, so
            // it returns -1.
            if (delta / k < 0.10 && delta < bestDelta) {
                bestDelta = delta;
                best = k;
            }
        }
        return best;
    }

    /**
     * getSystemProperty(key) — lê Android SystemProperties via reflection.
     * Retorna o valor sem espaços nas pontas, ou null se vazio/indisponível.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. The
            // empty default means a missing property and a blank value both return null.
            Object raw = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
            String trimmed = raw != null ? raw.toString().trim() : null;
            if (trimmed != null && !trimmed.isEmpty()) {
                value = trimmed;
            }
        } catch (Throwable ignored) {}
        return value;
    }

    /** Capacidade nominal (kWh) pela contagem de células; -1 se desconhecida. */
    private static double capacityByCells(int cellCount) {
        // Ranges are tested top to bottom, and some bounds are shared. A count of 123 returns
        // 60.48, 153 returns 82.56, and 167 to 169 return 87.0, because the earlier line wins.
        if (cellCount >= 93 && cellCount <= 99)   return 30.08;  // Atto 1
        if (cellCount >= 101 && cellCount <= 107)  return 44.9;   // Dolphin
        if (cellCount >= 117 && cellCount <= 123)  return 60.48;  // Atto 3 / Dolphin Plus
        if (cellCount >= 123 && cellCount <= 129)  return 61.44;
        if (cellCount >= 135 && cellCount <= 141)  return 71.8;   // Sealion BEV / Seal U
        if (cellCount >= 147 && cellCount <= 153)  return 82.56;  // Seal
        if (cellCount >= 153 && cellCount <= 159)  return 85.44;  // Han EV
        if (cellCount >= 163 && cellCount <= 169)  return 87.0;
        if (cellCount >= 167 && cellCount <= 173)  return 91.3;   // Sealion 7
        if (cellCount >= 189 && cellCount <= 195)  return 108.8;  // Tang EV
        return -1;
    }

    /**
     * This must stay aligned with capacityByCells. The 123–129 and 163–169 ranges have no entry
     * here, so a count of 124 to 129 or 163 to 166 stores a null model hint.
     */
    private static String hintByCells(int cellCount) {
        if (cellCount >= 93 && cellCount <= 99)   return "Atto 1 / Dolphin entry";
        if (cellCount >= 101 && cellCount <= 107) return "Dolphin 44.9";
        if (cellCount >= 117 && cellCount <= 123) return "Atto 3 / Dolphin Plus";
        if (cellCount >= 135 && cellCount <= 141) return "Sealion BEV / Seal U";
        if (cellCount >= 147 && cellCount <= 153) return "Seal";
        if (cellCount >= 153 && cellCount <= 159) return "Han EV";
        if (cellCount >= 167 && cellCount <= 173) return "Sealion 7";
        if (cellCount >= 189 && cellCount <= 195) return "Tang EV";
        return null;
    }

    public static double instantEstimate(BydDataReader reader) {
        try {
            double remainingKWh = reader.getBatteryRemainPowerEV();
            if (remainingKWh <= 0 || remainingKWh >= 200) return -1;
            double soc = reader.getBatterySocPercent();
            // A SoC of 5% or less is rejected because dividing by a small SoC inflates any error
            // in the remaining kWh.
            if (soc <= 5 || soc > 100) return -1;
            // Guard: kWh e SoC% não deveriam ser sinônimos. Se os 2 valores estao
            // muito proximos (<5 de diferença), bug de getter — descarta a estimativa.
            if (Math.abs(remainingKWh - soc) < 5) return -1;
            // Outro guard: kWh restante maior que 2× o SoC% dá capacidade implausível.
            if (remainingKWh > soc * 2) return -1;
            // Example: 30.24 kWh remaining at 50% gives 60.48 kWh. The result is rounded to two
            // decimals, so 60.4837 becomes 60.48.
            double est = remainingKWh / (soc / 100.0);
            if (est < 5 || est > 200) return -1;
            return Math.round(est * 100.0) / 100.0;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static double getInstantEstimate(Context ctx) {
        // Values are stored as float, so 60.48 reads back as about 60.4799995 when widened to
        // double.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_INSTANT_EST, -1);
    }

    /** Apply instant estimate: salva em PREFS com hint claro.
     *  Snap-to-grid: se kWh computed é próximo (±10%) de uma capacidade
     *  conhecida da BYD, ancora no valor oficial pra evitar drift de ±1 kWh
     *  por amostragem de SoC discreto. */
    public static void recordInstantEstimate(Context ctx, double computedKwh) {
        // Out-of-range input returns without writing anything, and no hint or timestamp is stored.
        if (computedKwh < 5 || computedKwh > 200) return;
        double snapped = matchNearestCapacity(computedKwh);
        double finalKwh = snapped > 0 ? snapped : computedKwh;
        // Only this path stores KEY_INSTANT_EST_AT. The VIN, system property and BMS paths write
        // KEY_INSTANT_EST without a timestamp.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(KEY_INSTANT_EST, (float) finalKwh)
                .putLong(KEY_INSTANT_EST_AT, System.currentTimeMillis())
                .putString(KEY_MODEL_HINT, snapped > 0
                        ? "snap-to-grid pra capacidade BYD conhecida (" + snapped + " kWh)"
                        : "instant-estimate (kWh restante / SoC%)")
                .apply();
    }

    /** Returns user override capacity (manual entry).
     *  -1 if not set. Highest priority — wins over all detection. */
    public static double getOverride(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_OVERRIDE, -1);
    }

    /** Returns auto-calibrated capacity. -1 if not yet calibrated. */
    public static double getCalibrated(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_CALIBRATED, -1);
    }

    /** Returns capacity detected via autoType table or cell count.
     *  -1 if never run. */
    public static double getDetected(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_DETECTED, -1);
    }

    /** Returns last detected cell count (for diagnostic display). -1 if
     *  never run. */
    public static int getDetectedCells(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CELL_COUNT, -1);
    }

    public static double getServerLookup(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_SERVER_LOOKUP, -1);
    }

    /** Snapshot de todos os valores persistidos e lidos ao vivo, pra tela de diagnóstico. */
    public static Map<String, Object> getDiagnostics(Context ctx, BydDataReader reader) {
        Map<String, Object> diag = new LinkedHashMap<>();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        diag.put("roProductModel", p.getString(KEY_RO_PRODUCT_MODEL, null));
        // Values of zero or below, including the -1 defaults, are stored as null so the screen
        // shows them as absent.
        int bmsCapRaw = p.getInt(KEY_BMS_CAP_RAW, 0);
        diag.put("bmsCapRaw", bmsCapRaw > 0 ? Integer.valueOf(bmsCapRaw) : null);
        float instantEst = p.getFloat(KEY_INSTANT_EST, -1);
        diag.put("instantEstKwh", instantEst > 0 ? Double.valueOf(instantEst) : null);
        float serverLookup = p.getFloat(KEY_SERVER_LOOKUP, -1);
        diag.put("serverLookupKwh", serverLookup > 0 ? Double.valueOf(serverLookup) : null);
        float calibrated = p.getFloat(KEY_CALIBRATED, -1);
        diag.put("calibratedKwh", calibrated > 0 ? Double.valueOf(calibrated) : null);
        float override = p.getFloat(KEY_OVERRIDE, -1);
        diag.put("overrideKwh", override > 0 ? Double.valueOf(override) : null);
        float detected = p.getFloat(KEY_DETECTED, -1);
        diag.put("detectedKwh", detected > 0 ? Double.valueOf(detected) : null);
        try {
            double resolved = resolve(ctx, reader);
            if (resolved > 0) {
                diag.put("resolvedKwh", resolved);
            }
        } catch (Throwable ignored) {}
        try {
            int autoType = reader.getAutoType();
            diag.put("autoTypeLive", autoType > 0 ? Integer.valueOf(autoType) : null);
        } catch (Throwable ignored) {}
        String carType = getCarTypeFromSystem();
        diag.put("roProductModelLive", carType != null && !carType.isEmpty() ? carType : null);
        try {
            String vin = reader.getVIN();
            if (vin != null && vin.length() >= 8) {
                diag.put("vin", vin);
                diag.put("vinWmi", VinDecoder.getWmi(vin));
                diag.put("vinVds", VinDecoder.getVds(vin));
                int modelYear = VinDecoder.getModelYear(vin);
                if (modelYear > 0) {
                    diag.put("vinModelYear", modelYear);
                }
                VinDecoder.Decoded decoded = VinDecoder.decode(vin);
                if (decoded.model != null) {
                    diag.put("vinDecodedModel", decoded.model);
                }
                if (decoded.kwh > 0) {
                    diag.put("vinDecodedKwh", decoded.kwh);
                }
                diag.put("vinDecodedConf", decoded.confidence);
            }
        } catch (Throwable ignored) {}
        // This list is kept the same as in findCarTypeMultiSource, so the screen shows every
        // property the detection reads.
        String[] propNames = {
            "ro.product.model",
            "ro.product.device",
            "ro.product.name",
            "ro.product.vendor.model",
            "ro.product.vendor.device",
            "ro.product.system.model",
            "ro.boot.product.hardware.sku",
            "ro.boot.bydauto.model",
            "persist.sys.byd.car.model",
            "persist.sys.byd.car.type",
            "byd.car.type",
            "byd.auto.model"
        };
        Map<String, String> props = new LinkedHashMap<>();
        for (int i = 0; i < propNames.length; i++) {
            String prop = propNames[i];
            String val = getSystemProperty(prop);
            if (val != null) {
                props.put(prop, val);
            }
        }
        if (!props.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, String> entry : props.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                diag.put("systemProps", json);
            } catch (Throwable ignored) {}
        }
        return diag;
    }

    public static String getModelHint(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODEL_HINT, null);
    }

    public static void setOverride(Context ctx, double kwh) {
        // The value is not range-checked here. resolve() ignores an override outside 5–200 kWh and
        // moves on to the next tier.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(KEY_OVERRIDE, (float) kwh).apply();
    }

    /** Auto-calibration: salva a capacidade medida na carga. */
    public static void setCalibrated(Context ctx, double kwh) {
        // Ranks second in resolve(), behind only the override.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(KEY_CALIBRATED, (float) kwh)
                .putString(KEY_MODEL_HINT, "auto-calibrado via carga (kWh entregue/ΔSoC%)")
                .apply();
    }

    public static void reset(Context ctx) {
        // This clears every tier, including the override and the autodetect throttle timestamp.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Resolve a capacidade na ordem de prioridade descrita no topo da classe. */
    public static double resolve(Context ctx, BydDataReader reader) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        float override = p.getFloat(KEY_OVERRIDE, -1);
        // Each stored tier is used only when strictly between 5 and 200 kWh. The -1 default and
        // out-of-range values fall through to the next tier.
        if (override > 5 && override < 200) return override;
        float calibrated = p.getFloat(KEY_CALIBRATED, -1);
        if (calibrated > 5 && calibrated < 200) return calibrated;
        float instantEst = p.getFloat(KEY_INSTANT_EST, -1);
        if (instantEst > 5 && instantEst < 200) return instantEst;
        float serverLookup = p.getFloat(KEY_SERVER_LOOKUP, -1);
        if (serverLookup > 5 && serverLookup < 200) return serverLookup;
        try {
            int autoType = reader.getAutoType();
            if (autoType > 0) {
                Object[] entry = capacityByAutoType(autoType);
                // The table literals autobox to Double, so this cast holds. An unknown autoType
                // returns a null model and is skipped.
                Double kwh = (Double) entry[0];
                String model = (String) entry[1];
                if (kwh != null && kwh > 0 && model != null) {
                    // resolve() is not read-only. The autoType and cell-count tiers overwrite
                    // KEY_DETECTED and the model hint on every call that reaches them, including
                    // calls from getDiagnostics.
                    p.edit()
                            .putFloat(KEY_DETECTED, kwh.floatValue())
                            .putString(KEY_MODEL_HINT, model + " [autoType=" + autoType + "]")
                            .apply();
                    return kwh;
                }
            }
        } catch (Throwable ignored) {}
        // Contagem de células: tensão do pack / tensão média da célula
        try {
            double packV = reader.getHighVoltage();
            double cellV = reader.getCellVoltAvg();
            // When the average cell voltage is outside the 2.5–4.5 V window, the maximum and then
            // the minimum are tried. If none fits, the cell-count tier is skipped.
            if (cellV <= 2.5 || cellV >= 4.5) cellV = reader.getCellVoltMax();
            if (cellV <= 2.5 || cellV >= 4.5) cellV = reader.getCellVoltMin();
            if (packV > 30 && packV < 1000 && cellV > 2.5 && cellV < 4.5) {
                // Example: a 400 V pack at an average of 3.3 V per cell gives round(121.2) = 121
                // cells, which maps to 60.48 kWh. At 403.2 V and 3.2 V it gives 126 cells, which
                // maps to 61.44 kWh.
                int cellCount = (int) Math.round(packV / cellV);
                double capacity = capacityByCells(cellCount);
                if (capacity > 0) {
                    p.edit()
                            .putFloat(KEY_DETECTED, (float) capacity)
                            .putInt(KEY_CELL_COUNT, cellCount)
                            .putString(KEY_MODEL_HINT, hintByCells(cellCount))
                            .apply();
                    return capacity;
                }
            }
        } catch (Throwable ignored) {}
        float detected = p.getFloat(KEY_DETECTED, -1);
        // Here the last detected value has no upper bound check, unlike the tiers above.
        if (detected > 5) return detected;
        // This is reached when no tier produced a value, including on first run with no readable
        // BMS data.
        return 60.48;
    }

    /** Auto-retry autoDetect quando nao ha valor persistido (calibrado ou
     *  instant estimate). Rate-limited 15s pra evitar loop quando o
     *  detect esta falhando por problema persistente. */
    public static void tryAutoDetectIfNeeded(Context ctx, BydDataReader reader) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Skip se ja tem valor calibrado ou instant_est
        if (p.getFloat(KEY_CALIBRATED, -1) > 5) return;
        if (p.getFloat(KEY_INSTANT_EST, -1) > 5) return;
        long now = System.currentTimeMillis();
        long lastTry = p.getLong(KEY_AUTODETECT_LAST_TRY, 0L);
        if (now - lastTry < 15_000L) return; // throttle: 15s entre tentativas
        // The timestamp is written before the attempt, so an attempt that throws still counts
        // toward the 15 s throttle.
        p.edit().putLong(KEY_AUTODETECT_LAST_TRY, now).apply();
        try {
            autoDetectCapacityFromHal(ctx, reader);
        } catch (Throwable ignored) {}
    }

    /** Lookup HTTP por autoType; grava KEY_SERVER_LOOKUP se o servidor
     *  devolver capacidade plausível, invalida se responder != 200. */
    private static void lookupServerCapacity(BydDataReader reader, Context ctx) {
        try {
            int autoType = reader.getAutoType();
            if (autoType <= 0) return;
            // This call blocks on the network for up to 8 s to connect plus 10 s to read. On
            // Android it must not run on the main thread.
            HttpURLConnection conn = (HttpURLConnection) new URL(CloudMonitorService.serverUrl(ctx) + "/api/battery-meta/"
                    + autoType).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // Only a non-200 response clears the cached value. A timeout, a JSON parse error or a
            // kwh outside 5–200 leaves any previous KEY_SERVER_LOOKUP in place.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SERVER_LOOKUP).apply();
                AppLog.log("BatteryServerLookup HTTP " + code + " — KEY_SERVER_LOOKUP invalidado");
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // The lines are joined without separators, which is enough for a JSON body.
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            in.close();
            conn.disconnect();
            JSONObject json = new JSONObject(body.toString());
            double kwh = json.optDouble("kwh", -1.0);
            String model = json.optString("model", "");
            if (kwh > 5 && kwh < 200) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putFloat(KEY_SERVER_LOOKUP, (float) kwh)
                        .putString(KEY_MODEL_HINT, model + " [server-lookup, autoType=" + autoType + "]")
                        .apply();
                AppLog.log("BatteryServerLookup OK: " + kwh + " kWh (" + model + ", autoType=" + autoType + ")");
            }
        } catch (Throwable ignored) {}
    }

    /** Converte capacidade BMS em Ah pra kWh nominal conhecido; -1 se não mapeado. */
    public static double mapAhToKwh(int ah) {
        switch (ah) {
            // Only these exact Ah values map. Any other value from 100 to 300 returns -1.
            case 100: return 38.0;
            case 120: return 44.9;
            case 140: return 71.8;
            case 150: return 60.48;
            case 153: return 82.56;
            case 166: return 85.44;
            case 176: return 56.4;
            case 200: return 108.8;
            default: return -1;
        }
    }
}
