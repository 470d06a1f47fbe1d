/*
 * Serves as a ValueAnimator evaluator only for its side effects. For each fraction it scales the
 * controller's shield container from full size down to zero, and moves the date, protect-info and
 * ad views upward from their captured start positions by the controller's shift distances. It
 * returns null as the animated value.
 */
package com.belvilix.easynet.utils;

import android.animation.TypeEvaluator;

final class ShieldAnimEvaluator implements TypeEvaluator {
    final ScreenLockController controller;
    final float dateStartY;
    final float protectInfoStartY;
    final float adStartY;

    ShieldAnimEvaluator(ScreenLockController controller, float dateStartY, float protectInfoStartY, float adStartY) {
        this.controller = controller;
        this.dateStartY = dateStartY;
        this.protectInfoStartY = protectInfoStartY;
        this.adStartY = adStartY;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // A fraction of 0.25 gives a scale of 0.75, and the shield vanishes at 1.
        float scale = 1 - fraction;
        controller.shieldContainer.setScaleX(scale);
        controller.shieldContainer.setScaleY(scale);
        // The date view moves only when dateShiftY is non-zero, which startShieldAnimation sets
        // when the ad is taller than the shield.
        if (controller.dateShiftY != 0) {
            controller.setEvaluator(fraction, controller.dateView, dateStartY, -controller.dateShiftY);
        }
        controller.setEvaluator(fraction, controller.protectInfoView, protectInfoStartY, -controller.adShiftY);
        controller.setEvaluator(fraction, controller.adView, adStartY, -controller.adShiftY);
        return null;
    }
}
