package com.belvilix.easynet.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The signal-boost improvement: 0 outside 5..95, else (95 - level) / 3 clamped to 2..30. */
public class PercentLevelUtilsTest {

    @Test
    public void zeroOutsideRangeAndClampedInside() {
        assertEquals(0, PercentLevelUtils.percentLevelImprove(4));
        assertEquals(0, PercentLevelUtils.percentLevelImprove(96));
        assertEquals(30, PercentLevelUtils.percentLevelImprove(5));   // 30 exactly at the lower bound
        assertEquals(15, PercentLevelUtils.percentLevelImprove(50));
        assertEquals(2, PercentLevelUtils.percentLevelImprove(94));   // 0.33 raised to the minimum 2
        assertEquals(2, PercentLevelUtils.percentLevelImprove(95));
    }
}
