/*
 * Tracks, for each object label, which of four horizontal quadrants it was last seen in, and
 * reports a crossing when the same label shows up in a neighbouring quadrant within 5 seconds.
 * register maps the normalized center x through quadrantFor, checks the stored entry with
 * areAdjacent and the time window, then overwrites that entry. Both instance methods are
 * synchronized on the shared history map.
 */
package com.fenvevia.monitor.recording.sentry;

import R.AppLog;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrossQuadrantTracker {
    private static final String TAG = "CrossQuadTracker";

    
    public static final int NUM_QUADRANTS = 4;

    
    private static final long CROSS_WINDOW_MS = 5000L;

    public static class LastSeen {
        int quadrant;
        long timestampMs;
        float bboxCenterY;

        private LastSeen() {}
    }

    private final Map<String, LastSeen> history = new HashMap<>();

    
    public static int quadrantFor(float cx01) {
        if (cx01 < 0f) cx01 = 0f;
        if (cx01 > 1f) cx01 = 1f;
        // Example: cx01 = 0.6 gives 2.4, so quadrant 2; cx01 = 1.0 gives 4, which the next line
        // clamps to 3.
        int q = (int) (cx01 * NUM_QUADRANTS);
        if (q >= NUM_QUADRANTS) q = NUM_QUADRANTS - 1;
        return q;
    }

    
    public static boolean areAdjacent(int q1, int q2) {
        if (q1 == q2) return true;
        int delta = Math.abs(q1 - q2);
        // A delta of 3 also counts, so quadrants 0 and 3 are treated as neighbours that wrap
        // around.
        return delta == 1 || delta == NUM_QUADRANTS - 1;
    }

    
    public static String nameFor(int quadrant) {
        switch (quadrant) {
            case 0:  return "frente";
            case 1:  return "direita";
            case 2:  return "trás";
            case 3:  return "esquerda";
            default: return "?";
        }
    }

    
    public synchronized boolean register(String objectLabel, float cx01, float bboxCenterY) {
        if (objectLabel == null) return false;
        long now = System.currentTimeMillis();
        int currentQ = quadrantFor(cx01);
        boolean isCrossing = false;

        LastSeen prev = history.get(objectLabel);
        // areAdjacent returns true for equal quadrants, so the last condition is what limits a
        // crossing to a one-step move (or 0↔3).
        if (prev != null
            && (now - prev.timestampMs) <= CROSS_WINDOW_MS
            && areAdjacent(prev.quadrant, currentQ)
            && prev.quadrant != currentQ) {
            isCrossing = true;
            android.util.Log.i(TAG, objectLabel + " cruzou Q" + prev.quadrant
                + " → Q" + currentQ + " (Δ=" + (now - prev.timestampMs) + "ms)");
            // Any exception from the logger is swallowed, so logging never changes the returned
            // result.
            try {
                AppLog.log("Sentry cross-quadrant: " + objectLabel
                    + " Q" + prev.quadrant + "→Q" + currentQ
                    + " (Δ" + (now - prev.timestampMs) + "ms) — supressão de evento duplicado");
            } catch (Throwable ignored) {}
        }

        // The entry is replaced even on a crossing, so the next call compares against the quadrant
        // just seen.
        LastSeen next = new LastSeen();
        next.quadrant = currentQ;
        next.timestampMs = now;
        next.bboxCenterY = bboxCenterY;
        history.put(objectLabel, next);

        // Limpa entradas antigas pra não acumular
        if (history.size() > 16) {
            // Pruning runs only once the map exceeds 16 labels and drops entries older than 10000
            // ms; recent entries stay even above that size.
            history.entrySet().removeIf(e -> (now - e.getValue().timestampMs) > CROSS_WINDOW_MS * 2);
        }

        return isCrossing;
    }

    
    public synchronized void clear() {
        history.clear();
    }
}
