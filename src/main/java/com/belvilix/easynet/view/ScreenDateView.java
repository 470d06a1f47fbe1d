/*
 * Builds a vertical clock block with a time line above a date line, both white and centred
 * horizontally. Construction creates the two text views and their formatters from the app locale,
 * sizes the text by screen density and fills in the current time once. After that, callers must
 * call updateTime to refresh the text, and may call setScale to enlarge or shrink both lines
 * together.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenDateView extends LinearLayout {

    private TextView timeText;
    private TextView dateText;
    /**
     * Both formatters are built once in initViews with the locale from LocaleUtils, so a locale
     * change only takes effect when the view is created again.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    public ScreenDateView(Context context) {
        super(context);
        initViews(context);
    }

    public ScreenDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScreenDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        Locale locale = LocaleUtils.getLocale(context);
        timeFormat = new SimpleDateFormat("HH:mm", locale);
        // The date pattern comes from a string resource, so each translation can order the date
        // parts its own way.
        dateFormat = new SimpleDateFormat(context.getString(R.string.screenlock_date),
                locale);
        setOrientation(LinearLayout.VERTICAL);

        timeText = new CustomTextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(timeText);

        dateText = new CustomTextView(context);
        dateText.setTextColor(Color.WHITE);
        dateText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(dateText);

        // addView without params gave the child LinearLayout params, which makes this cast hold.
        // The negative top margin pulls the date line up toward the time digits.
        LinearLayout.LayoutParams dtParams = (LinearLayout.LayoutParams) dateText.getLayoutParams();
        dtParams.topMargin = -context.getResources().getDimensionPixelSize(R.dimen.dp6);
        // Screens below xhigh density get 64 and 13 dip text; denser screens get 72 and 14 dip.
        boolean isLDPI = context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH;
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLDPI ? 64 : 72);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLDPI ? 13 : 14);
        updateTime();
    }

    public void setScale(float scale) {
        LinearLayout.LayoutParams dtParams = (LinearLayout.LayoutParams) dateText.getLayoutParams();
        Resources res = getResources();
        // Margin and text sizes are recomputed from the base values, not from the current ones, so
        // repeated calls do not compound. Example: if dp6 resolves to 18 px and scale is 0.5, the
        // margin becomes -9 px and the time text 32 or 36 dip.
        dtParams.topMargin = (int) (-res.getDimensionPixelSize(R.dimen.dp6) * scale);
        boolean isLDPI = res.getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH;
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scale * (isLDPI ? 64 : 72));
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scale * (isLDPI ? 13 : 14));
    }

    public void updateTime() {
        // The wall clock is read on every call, so the text is only as fresh as the last call to
        // updateTime.
        Date currentTime = new Date(System.currentTimeMillis());
        timeText.setText(timeFormat.format(currentTime));
        dateText.setText(dateFormat.format(currentTime));
    }
}
