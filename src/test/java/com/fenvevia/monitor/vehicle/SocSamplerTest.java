/*
 * Tests SocSampler, which keeps at most one SoC sample per 5 s and fits a %/h rate over a
 * 12-minute window. The fit needs at least 5 minutes of span and gives 0 for rates too flat or too
 * steep. Power in kW is that rate applied to the capacity passed in.
 */
package com.fenvevia.monitor.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// instrumented, so System.currentTimeMillis follows Robolectric's clock
@Config(instrumentedPackages = "com.fenvevia.monitor.vehicle")
public class SocSamplerTest {
    final SocSampler s = new SocSampler();

    @Before
    public void clockAwayFromZero() { ShadowSystemClock.advanceBy(Duration.ofHours(1)); }

    /** One sample every `stepSec` seconds, soc rising by `step` each time. */
    void feed(int n, int stepSec, double soc, double step) {
        // Each sample is added before the clock moves, so the last one sits at (n - 1) × stepSec.
        for (int i = 0; i < n; i++) {
            s.addSample(soc + i * step);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(stepSec));
        }
    }

    @Test
    public void throttleAndWindow() {
        feed(10, 1, 50, 0.1);
        // The samples come 1 s apart, so only those at 0 and 5 s are kept.
        assertEquals(2, s.sampleCount()); // one sample per 5 s
        s.addSample(101);
        // 101 is not kept either.
        assertEquals(2, s.sampleCount());
        assertTrue(Double.isNaN(s.getSocRatePercentPerHour())); // span under 5 min
        s.reset();
        // 61 samples 6 s apart span 360 s and rise by 60 × 0.1 = 6 %.
        feed(61, 6, 50, 0.1); // +6 % in 6 min = 60 %/h
        assertEquals(60.0, s.getSocRatePercentPerHour(), 0.01);
        // 60 % of 60 kWh per hour is 36 kW.
        assertEquals(36.0, s.getEstimatedPowerKw(60), 0.01);
        // A capacity of zero gives NaN rather than 0.
        assertTrue(Double.isNaN(s.getEstimatedPowerKw(0)));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(13)); // nothing left in the 12 min fit window
        assertTrue(Double.isNaN(s.getSocRatePercentPerHour()));
    }

    @Test
    public void flatAndGlitchRatesReadZero() {
        feed(61, 6, 50, 0.005); // +0.3 % in 6 min: under the 0.5 % minimum
        // The answer is 0 rather than NaN: the span is long enough, but the change is too small.
        assertEquals(0.0, s.getSocRatePercentPerHour(), 0);
        s.reset();
        feed(61, 6, 10, 0.4); // +24 % in 6 min = 240 %/h
        // A rate this steep reads 0, the same as a flat one.
        assertEquals(0.0, s.getSocRatePercentPerHour(), 0);
        s.reset();
        feed(61, 6, 80, -0.05); // discharging: -30 %/h on 60 kWh
        // -30 % of 60 kWh per hour is -18 kW, so the sign follows the SoC.
        assertEquals(-18.0, s.getEstimatedPowerKw(60), 0.01);
    }
}
