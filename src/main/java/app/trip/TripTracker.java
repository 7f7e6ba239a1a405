package app.trip;

import R.AppLog;
import R.SessionListener;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monta viagens e recargas a partir dos frames. Cada sessão é gravada na tabela
 * records e, ao fechar, recebe o JSON final e é entregue ao listener.
 */
public final class TripTracker {

    public final RecordDatabase database;
    public final SessionListener listener;
    public final String vehicleId;

    public boolean started = false;

    public JSONObject currentTrip = null;
    public long lastGpsTs = 0;
    public long idleSinceTs = 0;
    public long lastFrameTs = 0;
    public int tripFrameCount = 0;

    public JSONObject currentCharge = null;
    public long chargeLastTs = 0;
    public long chargeIdleSinceTs = 0;
    public long chargeLastSampleTs = 0;
    public int chargeFrameCount = 0;
    public double batteryCapacityKwh = -1;

    /**
     * @param vehicleId identificador da origem ("car" quando vazio) — entra no id
     *                  de cada sessão.
     */
    public TripTracker(String vehicleId, RecordDatabase database, SessionListener listener) {
        // The id prefix keeps sessions from different sources distinct. An empty or null id
        // becomes "car".
        this.vehicleId = vehicleId == null || vehicleId.isEmpty() ? "car" : vehicleId;
        this.database = database;
        this.listener = listener;
        // Retoma sessões abertas gravadas.
        currentTrip = database.loadOpenSession("trip");
        currentCharge = database.loadOpenSession("charge");
    }

    /**
     * Example: round1(12.345) = 12.3, round2(12.345) = 12.35.
     */
    public static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
    public static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    public final void saveRecord(JSONObject record) {
        if (record == null) return;
        String id = record.optString("id");
        String type = record.optString("type");
        long startTs = record.optLong("startTs");
        // Open sessions have no endTs and are stored with a NULL end_ts.
        Long endTs = record.has("endTs") ? record.optLong("endTs") : null;
        synchronized (database) {
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("type", type);
                values.put("start_ts", startTs);
                if (endTs != null) {
                    values.put("end_ts", endTs);
                } else {
                    values.putNull("end_ts");
                }
                values.put("payload", record.toString());
                // Every write sets synced back to 0, including the periodic re-saves and the final
                // save.
                values.put("synced", 0);
                values.put("updated_ts", System.currentTimeMillis());
                database.getWritableDatabase().insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Throwable ignored) {}
        }
    }

    public final void closeCharge(long endTs) throws JSONException {
        if (currentCharge == null) return;
        currentCharge.put("endTs", endTs);
        // Integer division truncates to whole seconds. A clock going backwards yields 0 rather
        // than a negative value.
        long durationSec = Math.max(0, (endTs - currentCharge.optLong("startTs", endTs)) / 1000);
        currentCharge.put("durationSeconds", durationSec);

        // Energia estimada a partir do ΔSoC × capacidade da bateria. Só substitui a energia
        // integrada quando ela fica abaixo de 80% da estimativa E a estimativa cabe no limite
        // pico × duração (com 10% de folga).
        double socStart = currentCharge.optDouble("socStart", -1);
        double socEnd = currentCharge.optDouble("socEnd", -1);
        double integratedKwh = currentCharge.optDouble("energyKwh", 0.0);
        if (socStart >= 0 && socEnd >= 0) {
            int socDelta = (int) Math.round(socEnd - socStart);
            currentCharge.put("socDelta", socDelta);
            // batteryCapacityKwh starts at -1 and is set only from frames. After a restart, no
            // estimate is made until some frame reports a capacity above 1 kWh.
            if (batteryCapacityKwh > 1.0 && socDelta > 0) {
                double estKwh = socDelta / 100.0 * batteryCapacityKwh;
                double maxAccept = Double.MAX_VALUE;
                double peakKw = currentCharge.optDouble("peakKw", 0.0);
                // Without a peak or a positive duration, maxAccept stays at MAX_VALUE and the
                // estimate has no upper bound.
                if (peakKw > 0 && durationSec > 0) maxAccept = durationSec / 3600.0 * peakKw * 1.1;
                // Worked example: socDelta 20 with a 60 kWh battery gives est 12 kWh. Any
                // integrated value below 9.6 kWh is replaced, provided 12 ≤ maxAccept. With a peak
                // of 11 kW over 3600 s, maxAccept = 12.1, so 12 kWh is accepted.
                if (integratedKwh < 0.8 * estKwh && estKwh <= maxAccept) {
                    currentCharge.put("energyKwh", round2(estKwh));
                    currentCharge.put("energyEstimated", true); // rastreia: estimativa do ΔSoC×cap
                } else if (integratedKwh < 0.8 * estKwh) {
                    AppLog.log(
                        "closeCharge: override SoC×cap DESCARTADO (est=" + round2(estKwh)
                        + " kWh > pico×dur=" + round2(maxAccept)
                        + ") — cap/SoC suspeito, mantém e=" + round2(integratedKwh));
                }
            }
        }

        // Repensa potência média com a energia consolidada.
        double finalKwh = currentCharge.optDouble("energyKwh", 0.0);
        currentCharge.put("energyKwh", round2(finalKwh)); // updateCharge sums it unrounded
        if (durationSec > 0 && finalKwh > 0) {
            // Example: 12 kWh over 5400 s gives 8.0 kW.
            currentCharge.put("avgKw", round1(finalKwh / (durationSec / 3600.0)));
        }

        JSONObject record = currentCharge;
        saveRecord(record);
        // A listener failure is swallowed, and the session is cleared either way, so it is never
        // closed twice.
        try { listener.onSessionClosed(record); } catch (Throwable ignored) {}
        currentCharge = null;
    }

    public final void closeTrip(long endTs) throws JSONException {
        if (currentTrip == null) return;
        // Trim: only accept GPS pairs with ts <= endTs (the idle gap is excised)
        JSONArray rawGps = currentTrip.optJSONArray("gps");
        JSONArray trimmedGps = new JSONArray();
        if (rawGps != null) {
            for (int i = 0; i < rawGps.length(); i++) {
                JSONArray pair = rawGps.optJSONArray(i);
                if (pair == null) continue;
                long ts = pair.optLong(2, 0);
                // Index 2 is the timestamp (layout lat, lng, ts, speed, rpm). A point without a
                // timestamp reads as 0 and is always kept.
                if (ts > endTs) continue;
                trimmedGps.put(pair);
            }
        }
        currentTrip.put("gps", trimmedGps);
        currentTrip.put("endTs", endTs);
        long durationSec = Math.max(0, (endTs - currentTrip.optLong("startTs", endTs)) / 1000);
        currentTrip.put("durationSeconds", durationSec);

        // --- Distância da trip: melhor de 3 fontes (journey / GPS / odômetro) ---
        // GPS = soma de haversines entre pontos trimados
        double distGps = 0;
        if (trimmedGps.length() >= 2) {
            double[] prev = null;
            for (int i = 0; i < trimmedGps.length(); i++) {
                JSONArray p = trimmedGps.optJSONArray(i);
                // Malformed points are skipped, and prev keeps the last valid point, so the path
                // bridges over them.
                if (p == null || p.length() < 2) continue;
                double lat = p.optDouble(0), lng = p.optDouble(1);
                if (prev != null) {
                    double dLat = Math.toRadians(lat - prev[0]);
                    double dLng = Math.toRadians(lng - prev[1]);
                    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(Math.toRadians(prev[0])) * Math.cos(Math.toRadians(lat))
                        * Math.sin(dLng / 2) * Math.sin(dLng / 2);
                    // With an earth radius of 6371 km, the sum is in kilometres.
                    distGps += 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                }
                prev = new double[]{lat, lng};
            }
        }
        // Odômetro: só vale com início positivo e fim não menor que o início.
        double odoStart = currentTrip.optDouble("odoStart", -1);
        double odoEnd = currentTrip.optDouble("odoEnd", -1);
        // An odometer start of 0 is rejected, while journey accepts a start of 0.
        double distOdo = (odoStart > 0 && odoEnd >= odoStart) ? odoEnd - odoStart : -1;
        // Journey = odômetro da jornada, fonte preferida.
        double jStart = currentTrip.optDouble("journeyStart", -1);
        double jEnd = currentTrip.optDouble("journeyEnd", -1);
        double distJourney = (jStart >= 0 && jEnd >= jStart) ? jEnd - jStart : -1;

        // Fonte escolhida, em ordem de preferência.
        final double MIN_DIST_KM = 0.07;
        double dist;
        String distSrc;
        // Journey must be strictly positive, and GPS must exceed 20 m. Odometer accepts 0, so a
        // trip with an unchanged odometer gets dist 0 with src "odo" rather than "none".
        if (distJourney > 0) { dist = distJourney; distSrc = "journey"; }
        else if (distGps > 0.02) { dist = distGps; distSrc = "gps"; }
        else if (distOdo >= 0) { dist = distOdo; distSrc = "odo"; }
        else { dist = 0; distSrc = "none"; }

        // Descarte: trip sem distância real E sem consumo significativo (kwhNet < 0.05 kWh).
        double kwhNetTrim = currentTrip.optDouble("kwhNet", 0);
        boolean trivialByDist = dist < MIN_DIST_KM;
        boolean trivialByEnergy = kwhNetTrim < 0.05;
        // Both tests must hold. A trip of 0.04 km with 0.03 kWh is deleted. A trip of 0.04 km with
        // 0.2 kWh is kept, with distanceKm 0.0.
        if (trivialByDist && trivialByEnergy) {
            // Manobra de verdade (sem distância E sem energia): some — apaga o registro.
            AppLog.log("trip descartada (manobra <"
                + Math.round(MIN_DIST_KM * 1000) + "m): "
                + round2(dist) + "km src=" + distSrc);
            String id = currentTrip.optString("id");
            synchronized (database) {
                try {
                    // The row was already written when the trip opened and on every eighth frame,
                    // so it must be deleted explicitly. The listener is not called for a discarded
                    // trip.
                    database.getWritableDatabase().delete("records", "id=?", new String[]{id});
                } catch (Throwable ignored) {}
            }
            currentTrip = null;
            return;
        }

        currentTrip.put("distanceKm", round1(dist));
        currentTrip.put("distSrc", distSrc); // rastreia qual fonte ganhou (journey | gps | odo | none)
        AppLog.log("trip dist=" + round1(dist) + "km src=" + distSrc
            + " | journey=" + round2(distJourney) + " gps=" + round2(distGps)
            + " odo=" + distOdo);

        if (durationSec > 0) {
            // Example: 30 km in 1800 s gives 60 km/h.
            currentTrip.put("avgSpeedKmh", (int) Math.round(dist / (durationSec / 3600.0)));
        }

        // Repensa consumo médio com a energia integrada
        double kwhNet = currentTrip.optDouble("kwhNet", 0);
        if (kwhNet > 0) {
            currentTrip.put("kwhNet", round2(kwhNet));
            currentTrip.put("kwhConsumed", round2(kwhNet));
            if (dist > 0) {
                // Example: 3 kWh over 20 km gives 15.0 kWh/100 km.
                double kwh100 = kwhNet / dist * 100.0;
                currentTrip.put("kwhAvgPer100", round1(kwh100));
            }
        }
        double kwhRegen = currentTrip.optDouble("kwhRegen", 0);
        // Regeneration is reported only above 0.1 kWh.
        if (kwhRegen > 0.1) currentTrip.put("kwhRegenerated", round2(kwhRegen));

        JSONObject record = currentTrip;
        saveRecord(record);
        try { listener.onSessionClosed(record); } catch (Throwable ignored) {}
        currentTrip = null;
    }

    public final void updateCharge(JSONObject frame, long now) throws JSONException {
        // Carregando quando chargeState == 1.
        boolean isCharging = frame.optInt("chargeState", -1) == 1;
        double soc = frame.optDouble("soc", -1);
        double powerKw = frame.optDouble("chargeWallKw", -1);
        // Non-positive readings count as absent: wall power first, then battery power, then the
        // generic value, and finally 0.
        if (!(powerKw > 0)) powerKw = frame.optDouble("chargeBattKw", -1);
        // Fallback: potência de carga genérica, quando as outras não vieram.
        if (!(powerKw > 0)) powerKw = frame.optDouble("chargePowerKw", -1);
        if (!(powerKw > 0)) powerKw = 0;
        // Capacidade da bateria, quando o frame traz
        double capacityKwh = frame.optDouble("batteryCapacityKwh", -1);
        if (capacityKwh > 1.0) batteryCapacityKwh = capacityKwh;

        if (currentCharge == null) {
            if (isCharging) {
                currentCharge = new JSONObject();
                currentCharge.put("id", vehicleId + ":charge:" + now);
                currentCharge.put("type", "charge");
                currentCharge.put("startTs", now);
                currentCharge.put("lastTs", now);
                currentCharge.put("socStart", frame.optDouble("soc", -1));
                currentCharge.put("socEnd", frame.optDouble("soc", -1));
                currentCharge.put("odoStart", frame.optDouble("odo", -1));
                currentCharge.put("energyKwh", 0);
                currentCharge.put("peakKw", 0);
                currentCharge.put("samples", new JSONArray());
                chargeLastTs = now;
                chargeIdleSinceTs = 0;
                chargeFrameCount = 0;
                chargeLastSampleTs = 0;
                saveRecord(currentCharge);
            }
            return;
        }

        currentCharge.put("lastTs", now);
        if (isCharging) {
            chargeIdleSinceTs = 0;
            double dtHours = (now - chargeLastTs) / 3600000.0;
            // Intervals of 6 min (0.1 h) or more add no energy. chargeLastTs still advances below,
            // so the next interval is measured from this frame. The sum is kept unrounded: 7 kW
            // over 1 s adds 0.0019 kWh, which rounding each step would discard.
            if (powerKw > 0 && dtHours > 0 && dtHours < 0.1) {
                double kwh = currentCharge.optDouble("energyKwh", 0) + powerKw * dtHours;
                currentCharge.put("energyKwh", kwh);
            }
            chargeLastTs = now;
            if (powerKw > currentCharge.optDouble("peakKw", 0)) {
                currentCharge.put("peakKw", round1(powerKw));
            }
            if (soc >= 0) currentCharge.put("socEnd", soc);

            // Downsample samples to 1 per minute
            if (now - chargeLastSampleTs >= 60_000) {
                chargeLastSampleTs = now;
                JSONArray samples = currentCharge.optJSONArray("samples");
                if (samples == null) { samples = new JSONArray(); currentCharge.put("samples", samples); }
                if (samples.length() < 1000) {
                    JSONArray s = new JSONArray();
                    s.put(now).put(round1(powerKw))
                        .put(soc >= 0 ? round1(soc) : -1)
                        .put(round1(frame.optDouble("evVolt", -1)))
                        .put(round1(frame.optDouble("evCurr", -1)))
                        .put(round1(frame.optDouble("battTemp", -1)));
                    samples.put(s);
                }
            }

            chargeFrameCount++;
            // The session is persisted on every eighth frame, so a restart resumes from the state
            // as of the last save.
            if (chargeFrameCount % 8 == 0) saveRecord(currentCharge);
        } else {
            // Not charging — close after 2 min idle
            if (chargeIdleSinceTs == 0) chargeIdleSinceTs = now;
            // The charge closes at the idle start, so the 2-minute wait is excluded from its
            // duration.
            if (now - chargeIdleSinceTs > 120_000) closeCharge(chargeIdleSinceTs);
        }
    }

    public final void updateTrip(JSONObject frame, long now) throws JSONException {
        String gear = frame.optString("gear", "");
        double speed = frame.optDouble("speed", 0);
        // accLevel (ou powerLevel); 0 fecha a trip
        int accLevel = frame.optInt("accLevel", frame.optInt("powerLevel", -1));

        // Any gear other than P, N, "-" or empty counts as moving even at speed 0. Idle therefore
        // only starts in those gears, and the 180 s limit applies to N, "-" and empty gear.
        boolean moving = speed > 3.0 || (!gear.isEmpty() && !gear.equals("P") && !gear.equals("N") && !gear.equals("-"));

        // Capacidade da bateria, quando o frame traz
        double capacityKwh = frame.optDouble("batteryCapacityKwh", -1);
        if (capacityKwh > 1.0) batteryCapacityKwh = capacityKwh;

        if (currentTrip == null) {
            if (moving) {
                currentTrip = new JSONObject();
                currentTrip.put("id", vehicleId + ":trip:" + now);
                currentTrip.put("type", "trip");
                currentTrip.put("startTs", now);
                currentTrip.put("lastTs", now);
                currentTrip.put("socStart", frame.optDouble("soc", -1));
                currentTrip.put("socEnd", frame.optDouble("soc", -1));
                double odo = frame.optDouble("odo", -1);
                currentTrip.put("odoStart", odo);
                currentTrip.put("odoEnd", odo);
                // Odômetro da jornada no início da trip
                double jkm = frame.optDouble("journeyKm", -1);
                currentTrip.put("journeyStart", jkm);
                currentTrip.put("journeyEnd", jkm);
                currentTrip.put("gps", new JSONArray());
                currentTrip.put("maxSpeedKmh", 0);
                currentTrip.put("kwhNet", 0);
                currentTrip.put("kwhRegen", 0);
                lastGpsTs = 0;
                idleSinceTs = 0;
                lastFrameTs = now;
                tripFrameCount = 0;
                saveRecord(currentTrip);
            }
            return;
        }

        // Existing trip — update end state
        currentTrip.put("lastTs", now);
        double soc = frame.optDouble("soc", -1);
        if (soc >= 0) currentTrip.put("socEnd", soc);
        double odo = frame.optDouble("odo", -1);
        // An odometer reading of 0 is ignored and leaves the last odoEnd in place.
        if (odo > 0) currentTrip.put("odoEnd", odo);

        // Odômetro da jornada: fixa o início se ainda não veio e atualiza o fim.
        double jkm = frame.optDouble("journeyKm", -1);
        if (jkm >= 0) {
            // If the first frame lacked journeyKm, the first frame that carries it becomes the
            // start.
            if (currentTrip.optDouble("journeyStart", -1) < 0) currentTrip.put("journeyStart", jkm);
            currentTrip.put("journeyEnd", jkm);
        }

        // Marca o início do período parado
        if (moving) {
            idleSinceTs = 0;
        } else if (idleSinceTs == 0) {
            idleSinceTs = now;
        }

        // Power integration: dt × kW → kWh. Ignora intervalos de 0.1 h (6 min) ou mais.
        double dtHours = (now - lastFrameTs) / 3600000.0;
        if (dtHours > 0 && dtHours < 0.1 && frame.has("powerKw")) {
            double kw = frame.optDouble("powerKw", 0);
            if (kw > 0) {
                double k = currentTrip.optDouble("kwhNet", 0) + kw * dtHours;
                // Kept unrounded until closeTrip: 1 kW over 1 s adds 0.00028 kWh, which rounding
                // each step would discard.
                currentTrip.put("kwhNet", k);
            } else if (kw < 0) {
                double r = currentTrip.optDouble("kwhRegen", 0) + (-kw) * dtHours;
                currentTrip.put("kwhRegen", r);
            }
        }
        lastFrameTs = now;

        // GPS samples (rate-limited to 1 per 4s to avoid bloat)
        int rpm = frame.optInt("rpm", 0);
        double lat = frame.optDouble("lat", Double.NaN);
        double lng = frame.optDouble("lng", Double.NaN);
        // Both coordinates must be present, since NaN is the default for each. maxSpeedKmh is
        // updated only when a point is stored.
        if (!Double.isNaN(lat) && !Double.isNaN(lng) && now - lastGpsTs >= 4000) {
            JSONArray gps = currentTrip.optJSONArray("gps");
            if (gps != null) {
                JSONArray s = new JSONArray();
                s.put(lat).put(lng).put(now).put((int) Math.round(speed)).put(rpm);
                gps.put(s);
                lastGpsTs = now;
                if (speed > currentTrip.optDouble("maxSpeedKmh", 0)) {
                    currentTrip.put("maxSpeedKmh", (int) Math.round(speed));
                }
            }
        }
        if (rpm > currentTrip.optInt("maxRpm", 0)) {
            currentTrip.put("maxRpm", rpm);
        }

        tripFrameCount++;
        if (tripFrameCount % 8 == 0) saveRecord(currentTrip);

        // Closure conditions
        boolean readyOff = accLevel == 0;
        // Fecha com accLevel 0 ou parado por mais de 45 s em P / 180 s fora de P; o fim da
        // trip é o início do período parado.
        boolean parkedGear = "P".equals(gear);
        long idleLimitMs = parkedGear ? 45_000L : 180_000L;
        boolean endCondition = readyOff || (idleSinceTs > 0 && now - idleSinceTs > idleLimitMs);
        if (endCondition) {
            // The trip ends where the idle period began, so the parked or idle tail counts toward
            // neither duration nor average speed. closeTrip drops GPS points stamped after that
            // moment. When accLevel reaches 0 while already idle, the idle start is still used.
            long endTs = idleSinceTs > 0 ? idleSinceTs : now;
            closeTrip(endTs);
        }
    }

    /**
     * On the first frame, close any session whose lastTs is >5min old.
     */
    public final void closeStaleSessions(long now) throws JSONException {
        if (currentTrip != null) {
            // lastTs falls back to startTs, and then to now, which counts as not stale.
            long last = currentTrip.optLong("lastTs", currentTrip.optLong("startTs", now));
            // A session untouched for over 5 minutes is closed at its own lastTs, so the downtime
            // is not counted. Within the grace period, lastFrameTs is re-seeded to lastTs. The
            // first new frame's interval then spans the gap, at most 300 s = 0.083 h, which is
            // under the 0.1 h limit, so the gap is integrated at that frame's power.
            if ((now - last) > 300_000) {
                closeTrip(last);
            } else {
                // still within grace — re-seed in-memory timestamps
                lastGpsTs = last;
                lastFrameTs = last;
                idleSinceTs = 0;
            }
        }
        if (currentCharge != null) {
            long last = currentCharge.optLong("lastTs", currentCharge.optLong("startTs", now));
            if ((now - last) > 300_000) {
                closeCharge(last);
            } else {
                chargeLastTs = last;
                chargeIdleSinceTs = 0;
            }
        }
    }

    /** Alimenta o tracker com um frame. */
    public synchronized void onFrame(JSONObject frame) {
        if (frame == null) return;
        long now = System.currentTimeMillis();
        try {
            if (!started) {
                started = true;
                // This runs once per instance, before the first update, so resumed sessions are
                // closed or re-seeded before this frame can extend them.
                closeStaleSessions(now);
            }
            // Independentes por tipo de sessão: viagem e recarga podem estar abertas ao
            // mesmo tempo.
            updateTrip(frame, now);
            // The trip is updated first. An exception there skips the charge update for the same
            // frame, because both share one catch.
            updateCharge(frame, now);
        } catch (Throwable ignored) {}
    }
}
