/*
 * Fills a failure panel in the result activity's layout with a title and description picked by a
 * numeric state. The constructor looks up the panel and its two text views once, setVisibility
 * shows or hides the whole panel, and fillView sets both texts, with state 4 building its
 * description from the speed test's site name and host.
 */
package com.belvilix.easynet.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * The failure panel of the result screen. States: 1 no encryption (an open Wi-Fi), 2 the encryption
 * could not be read, 3 the connection changed during the speed test, 4 the test site could not be
 * reached, 5 the speed test failed.
 */
public final class ResultPanel {

    private final View panel;
    private final TextView titleView;
    private final TextView descView;

    /**
     * The views are looked up only here, so the activity's layout must already be set when this
     * panel is built.
     */
    public ResultPanel(SaveResultActivity activity) {
        panel = activity.findViewById(R.id.ll_result_panel);
        titleView = (TextView) activity.findViewById(R.id.tv_result_panel_title);
        descView = (TextView) activity.findViewById(R.id.tv_result_panel_desc);
    }

    public void setVisibility(int visibility) {
        panel.setVisibility(visibility);
    }

    public void fillView(int state, SpeedTester.SpeedTestInfo info) {
        switch (state) {
            case 1:
                titleView.setText(R.string.result_panel_open_title);
                descView.setText(R.string.result_panel_open_desc);
                break;
            case 2:
                titleView.setText(R.string.result_panel_unknown_title);
                descView.setText(R.string.result_panel_unknown_desc);
                break;
            case 3:
                titleView.setText(R.string.result_panel_switch_title);
                descView.setText(R.string.result_panel_switch_desc);
                break;
            case 4:
                titleView.setText(R.string.result_panel_site_title);
                // The site text joins the name and location when both are present, for example
                // "Main" and "host" give "Main - host"; with only one of them, that one is used;
                // with neither, the text for an unknown site is shown.
                String site = info != null ? info.siteName : null;
                if (info != null && !TextUtils.isEmpty(info.siteLocation)) {
                    site = TextUtils.isEmpty(site) ? info.siteLocation : site + " - " + info.siteLocation;
                }
                if (TextUtils.isEmpty(site)) {
                    descView.setText(R.string.result_panel_site_desc_unknown);
                } else {
                    descView.setText(descView.getResources().getString(R.string.result_panel_site_desc, site));
                }
                break;
            // Catches state 5 and any other value not matched above, so an unexpected state still
            // shows the general error text.
            default:
                titleView.setText(R.string.result_panel_error_title);
                descView.setText(R.string.result_panel_error_desc);
                break;
        }
    }
}
