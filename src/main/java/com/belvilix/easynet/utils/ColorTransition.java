/*
 * Blends two opaque colours channel by channel, moving each of red, green and blue linearly from
 * its start value to its end value.
 */
package com.belvilix.easynet.utils;

import android.graphics.Color;

/**
 * An opaque colour that goes from one RGB value to another as a fraction goes from 0 to 1.
 */
public final class ColorTransition {

    private final int startRed;
    private final int startGreen;
    private final int startBlue;
    private final int endRed;
    private final int endGreen;
    private final int endBlue;

    public ColorTransition(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
        this.startRed = startRed;
        this.startGreen = startGreen;
        this.startBlue = startBlue;
        this.endRed = endRed;
        this.endGreen = endGreen;
        this.endBlue = endBlue;
    }

    /**
     * Each channel is truncated toward zero: for example, red from 0 to 255 at fraction 0.5 gives
     * (int) 127.5, which is 127.
     */
    public int getEvaluatorColor(float fraction) {
        return Color.rgb((int) (startRed + (endRed - startRed) * fraction),
                (int) (startGreen + (endGreen - startGreen) * fraction),
                (int) (startBlue + (endBlue - startBlue) * fraction));
    }
}
