/*
 * Finishes a hide started by AccessibilityToast.dismiss: when the slide-up ends, it hides the
 * view, removes it from the window manager and clears showing so a later show can add it again.
 */
package com.belvilix.easynet.view;

import android.animation.Animator;
import android.view.View;

final class HideAnimatorListener implements Animator.AnimatorListener {
    final AccessibilityToast toast;

    HideAnimatorListener(AccessibilityToast toast) {
        this.toast = toast;
    }

    @Override
    public final void onAnimationStart(Animator animation) {

    }

    @Override
    public final void onAnimationEnd(Animator animation) {

        // If two hide animations overlap, only the first to end removes the view, because the
        // second finds showing already false.
        if (toast.toastView != null && toast.showing) {
            try {
                toast.toastView.setVisibility(View.GONE);
                toast.windowManager.removeViewImmediate(toast.toastView);
            } catch (Exception e) {
            }
            toast.showing = false;
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {

    }

    @Override
    public final void onAnimationRepeat(Animator animation) {

    }
}
