package com.fenvevia.monitor.vehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// Maintains a rolling window of (timestamp, soc) samples and computes the recent
// charge/discharge rate.
public class SocSampler {

    // SOC changes smaller than this over the rate window count as no change.
    private static final double MIN_DELTA_PCT = 0.5;
    // Minimum time span the rate window must cover before a rate is reported.
    private static final long MIN_SPAN_MS = 5L * 60L * 1000L;

    // Upper bound on a plausible SOC rate in %/h; larger fitted rates are treated as glitches.
    private static final double MAX_PHYSICAL_RATE = 200.0;

    // The rate is fitted over the recent part of the held history only.
    private static final long RATE_WINDOW_MS  = 12L * 60L * 1000L;          // rate fit over last 12 min
    /**
     * At the 5 s throttle, 240 samples cover 20 min, so the count cap trims first. The 30 min cap
     * only bites when samples arrive slower than every 7.5 s (30 min / 240).
     */
    private static final int  MAX_SAMPLES     = 240;
    private static final long MAX_WINDOW_MS   = 30L * 60L * 1000L;

    public static class Sample {
        final long   ts;
        final double soc;
        
        public Sample(long ts, double soc) { this.ts = ts; this.soc = soc; }
    }

    private final Deque<Sample> samples = new ArrayDeque<>();
    /**
     * 0 means no sample yet, so the first sample always passes the throttle.
     */
    private long lastSampleTs = 0;

    public synchronized void addSample(double soc) {
        long now = System.currentTimeMillis();
        // Out-of-range values return before the throttle, so they do not restart the 5 s wait.
        if (soc < 0 || soc > 100) return;
        // Throttle: at most one sample every 5s.
        if (now - lastSampleTs < 5_000L) return;
        lastSampleTs = now;
        samples.addLast(new Sample(now, soc));
        while (samples.size() > MAX_SAMPLES) samples.removeFirst();
        // Time trimming runs after count trimming, and both drop from the oldest end.
        long cutoff = now - MAX_WINDOW_MS;
        while (!samples.isEmpty() && samples.peekFirst().ts < cutoff) samples.removeFirst();
    }

    // Estimated charging/discharging power in kW, derived from the recent SOC rate
    // and the given battery capacity. Returns NaN when there isn't enough data
    // yet or no capacity is given.
    public synchronized double getEstimatedPowerKw(double capacityKwh) {
        double ratePct = getSocRatePercentPerHour();
        if (Double.isNaN(ratePct) || capacityKwh <= 0) return Double.NaN;
        // The sign follows the rate, negative while discharging. Example: 20 %/h on 60 kWh gives
        // 12 kW.
        return ratePct / 100.0 * capacityKwh;
    }

    // Least-squares slope of SOC over time within RATE_WINDOW_MS - not a
    // first-vs-last difference.
    public synchronized double getSocRatePercentPerHour() {
        if (samples.size() < 2) return Double.NaN;
        // The cutoff is relative to now, not to the last sample, so history that has gone stale
        // yields NaN.
        long cutoff = System.currentTimeMillis() - RATE_WINDOW_MS;
        List<Sample> window = new ArrayList<>();
        for (Sample s : samples) if (s.ts >= cutoff) window.add(s);
        if (window.size() < 2) return Double.NaN;
        Sample first = window.get(0);
        Sample last  = window.get(window.size() - 1);
        long spanMs = last.ts - first.ts;
        if (spanMs < MIN_SPAN_MS) return Double.NaN;
        double deltaPct = last.soc - first.soc;
        // Only the endpoints are checked here. A flat window returns 0.0 rather than NaN.
        if (Math.abs(deltaPct) < MIN_DELTA_PCT) return 0.0;
        int n = window.size();
        // Times are taken relative to the first sample. Squared epoch milliseconds would lose
        // precision in the sums.
        long t0 = first.ts;
        double sumTT = 0, sumT = 0, sumTS = 0, sumS = 0;
        for (Sample s : window) {
            double dt = s.ts - t0;
            sumT += dt;
            sumS += s.soc;
            sumTS += s.soc * dt;
            sumTT += dt * dt;
        }
        // This is zero only when all timestamps are equal.
        double den = sumTT * n - sumT * sumT;
        if (den == 0) return (deltaPct / (spanMs / 3_600_000.0));
        // The slope is in %/ms, and multiplying by 3,600,000 gives %/h. Example: a linear 1 % rise
        // over 6 min is 1/360000 %/ms, which is 10 %/h.
        double pctPerHr = (n * sumTS - sumT * sumS) / den * 3_600_000.0;
        // Slopes beyond anything physically plausible are treated as sensor glitches.
        if (Math.abs(pctPerHr) > MAX_PHYSICAL_RATE) return 0.0;
        return pctPerHr;
    }

    public synchronized void reset() {
        samples.clear();
        // Clearing lastSampleTs lets the next sample in immediately.
        lastSampleTs = 0;
    }

    public synchronized int sampleCount() { return samples.size(); }

    // Time span of the history currently held, in milliseconds.
    public synchronized long windowMs() {
        // Spans the whole held history, not just the 12 min rate window.
        if (samples.size() < 2) return 0L;
        return samples.peekLast().ts - samples.peekFirst().ts;
    }
}
