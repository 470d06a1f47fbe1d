package com.belvilix.easynet.utils;

import android.view.View;

/**
 * Moves a view step by step onto the place of a target view (an invisible stand-in laid out where
 * the view should end), and scales it about its pivot.
 */
public final class ViewTransitionHelper {

    private final View view;
    private final View target;

    public float startX;
    public float startY;
    /** Left and top of the target in window coordinates, read by prepareValues. */
    public float targetX;
    public float targetY;

    private float startTransX;
    private float startTransY;

    public ViewTransitionHelper(View view, View target) {
        this.view = view;
        this.target = target;
    }

    /**
     * Reads where the view and the target are now. Call it once, before the first setEvaluator.
     */
    public void prepareValues() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        startTransX = view.getTranslationX();
        startTransY = view.getTranslationY();
        startX = location[0];
        startY = location[1];
        target.getLocationInWindow(location);
        targetX = location[0];
        targetY = location[1];
    }

    /**
     * Places the view at fraction (0 to 1) of the way from its start to the target.
     */
    public void setEvaluator(float fraction) {
        view.setTranslationX(startTransX + (targetX - startX) * fraction);
        view.setTranslationY(startTransY + (targetY - startY) * fraction);
    }

    public void setTransScale(float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
