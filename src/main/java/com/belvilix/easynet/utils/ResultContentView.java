package com.belvilix.easynet.utils;

import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * The result shown at the head of SaveResultActivity. Once the ad has loaded, startAdAnimation
 * turns the head into its compact form and moves the ad layout up by adShift.
 */
public abstract class ResultContentView {

    protected final SaveResultActivity mParent;

    /**
     * How far the ad layout moves up while the head shrinks; SaveResultActivity grows the scroll
     * content by it before the animation starts.
     */
    public int adShift;

    /**
     * True while the head animation runs; the praise button waits for it to end.
     */
    protected boolean animating = false;

    public ResultContentView(SaveResultActivity mParent) {
        this.mParent = mParent;
        this.adShift = calculateDisTance();
    }

    public boolean isAnimRunning() {
        return animating;
    }

    public abstract void startAdAnimation();

    /**
     * Height of the head as laid out, before any animation.
     */
    public abstract int getResultHeadHeight();

    /**
     * The distance stored in adShift.
     */
    protected abstract int calculateDisTance();
}
