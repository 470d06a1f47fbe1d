/*
 * Shows a compact weather badge: a 48dp icon beside a white temperature text. init builds both
 * children and picks the unit, using the stored setting from LocationHelper or, when none is
 * stored, choosing Fahrenheit only for a US country with English language. fillView reads the
 * cached forecast JSON for the address's city, picks one hourly entry and shows its icon and
 * temperature in that unit. It hides the whole view when the address, cache, parsed list or hour
 * entry is missing.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.weather.Address;
import com.belvilix.easynet.weather.ForecastParser;
import com.belvilix.easynet.weather.HourWeather;
import com.belvilix.easynet.weather.LocationHelper;
import com.belvilix.easynet.weather.WeatherView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenLockWeatherView extends LinearLayout {
    ImageView iconView;
    TextView tempText;
    /**
     * A null from getTempSetting means no stored choice. init replaces null with a locale-based
     * default before fillView unboxes it.
     */
    Boolean celsius = true;

    public ScreenLockWeatherView(Context context) {
        super(context);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenLockWeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.weather_a);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Resources res = context.getResources();
        int yPadding = res.getDimensionPixelOffset(R.dimen.dp4);
        iconView.setPadding(0, yPadding, 0, 0);

        // Width is 48dp and height -1, which is MATCH_PARENT. Negative side margins equal to the
        // top padding let the icon's empty edges overlap its neighbours.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(res.getDimensionPixelOffset(R.dimen.dp48), -1);
        iconParams.leftMargin = iconParams.rightMargin = -yPadding;
        addView(iconView, iconParams);

        tempText = new CustomTextView(context);
        // The density threshold here is 300 dpi. Below it the temperature is 12 dip, otherwise 14
        // dip.
        boolean isLDPI = context.getResources().getDisplayMetrics().densityDpi < 300;
        tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isLDPI ? 12 : 14);
        tempText.setTextColor(Color.WHITE);
        addView(tempText);

        celsius = LocationHelper.getTempSetting(getContext());
        // 默认情况下：国家为US且语言为英文时，使用华氏度；其它，使用摄氏度
        if (celsius == null) {
            LocaleUtils.init(context);
            Locale locale = LocaleUtils.get().getCurrentLocale();
            // Example: country "US" with language "en" gives false, meaning Fahrenheit. "US" with
            // "es", or "GB" with "en", gives true, meaning Celsius.
            celsius = !("us".equals(LocaleUtils.getCountry2Ways(context, locale).toLowerCase()) && "en".equals(locale.getLanguage().toLowerCase()));
        }

        Locale locale = LocaleUtils.getLocale(getContext());
        // fillView overwrites this text with the cached value once a valid hour entry is found.
        tempText.setText(Html.fromHtml(String.format(locale, "%d°C", 23)
                ));
    }

    public void fillView(Address address) {
        if (address == null) {
            setVisibility(View.GONE);
        } else {
            // Cached data is keyed by the city name. A null or empty string skips parsing and
            // reaches the hide at the end.
            String json = LocationHelper.getCacheData(getContext(), address.city);
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Only the forecast24Hours array is read. A missing key or malformed JSON
                    // throws JSONException, which is caught below and also leads to the hide.
                    List<HourWeather> hWeather = ForecastParser.get24HourWhether(new JSONObject(json).getJSONArray("forecast24Hours"));
                    if (WeatherView.isHourWeatherValid(hWeather)) {
                        HourWeather hw = ForecastParser.getHourWeather(hWeather);
                        if (hw == null) {
                            setVisibility(View.GONE);
                            return;
                        }
                        // The third colon-separated field of weatherCode selects the icon
                        // drawable.
                        WeatherView.showWhetherImage(hw.weatherCode.split(":")[2], iconView);
                        setVisibility(View.VISIBLE);
                        Locale locale = LocaleUtils.getLocale(getContext());
                        // celsius was fixed in init, so the stored unit setting is read once per
                        // view, not on every fill.
                        if (celsius) {
                            tempText.setText(Html.fromHtml(String.format(locale, "%d°C", hw.tempCelsius)
                            ));
                        } else {
                            tempText.setText(Html.fromHtml(String.format(locale, "%d°F", hw.tempFahrenheit)
                            ));
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the cache is empty, the hour list fails the validity check, or parsing
            // threw.
            setVisibility(View.GONE);
        }
    }

}
