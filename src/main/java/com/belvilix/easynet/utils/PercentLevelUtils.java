/*
 * Turns a level into a gain of one third of its distance to 95, clamped to 2..30. Levels outside
 * 5..95 give 0.
 */
package com.belvilix.easynet.utils;

public final class PercentLevelUtils {

    public static int percentLevelImprove(int currLev) {
        if (currLev < 5 || currLev > 95) {
            return 0;
        }

        // For example, 50 gives 45 / 3 = 15, 92 gives 1, which is raised to 2, and 5 gives exactly
        // 30.
        float improveFloat = (95 - currLev) / 3.0f;
        int val = (int) improveFloat;
        if (val < 2) {
            val = 2;
        } else if (val > 30) {
            val = 30;
        }
        return val;
    }
}
