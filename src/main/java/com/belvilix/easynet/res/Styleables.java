package com.belvilix.easynet.res;

import com.belvilix.easynet.R;

/**
 * Attribute sets of the app's custom views (declared in res/values/attrs_found.xml).
 */
public final class Styleables {
    /** {stickColor}: the fill colour of a SignalVerticalStickView. */
    public static final int[] SignalVerticalStickView = R.styleable.SignalVerticalStickView;

    private Styleables() {
    }
}
