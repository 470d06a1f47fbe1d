/*
 * Fills the shared status head with a warning. Each public setter first makes sure the head exists
 * through enable(), then maps a numeric code to a title and a small text. showWarning shows them
 * with the mark set to state false and the warning colour. The middle line is hidden in every
 * case, because showWarning passes null for it.
 */
package com.belvilix.easynet.utils;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * A security check or Wi-Fi acceleration that could not pass: the step or state that stopped it.
 */
public final class WifiStatusResultView extends StatusResultView {

    /**
     * Fully opaque colour for the mark's circle in every warning.
     */
    private static final int WARNING_COLOR = 0xFFFF9800;

    public WifiStatusResultView(SaveResultActivity mParent) {
        super(mParent);
    }

    /**
     * Needs the views cached by enable(); both setters call it only after enable() returned true.
     */
    private void showWarning(int title, int small) {
        iconView.setState(false);
        iconView.setCircleColor(WARNING_COLOR);
        setTexts(mParent.getString(title), null, mParent.getString(small));
    }

    /**
     * The security step that failed: 1 encryption, 2 DNS, 3 ARP, 4 HTTPS; 6 a mobile connection,
     * 7 airplane mode.
     */
    public void setContentSecurity(int step) {
        // With no parent the head is never inflated, so showing a warning would reach null views.
        if (!enable()) {
            return;
        }
        // Any code not listed, such as 5 or 0, falls to the default and shows the generic failure
        // texts.
        switch (step) {
            case 1:
                showWarning(R.string.result_security_encryption_title, R.string.result_security_encryption_desc);
                break;
            case 2:
                showWarning(R.string.result_security_dns_title, R.string.result_security_dns_desc);
                break;
            case 3:
                showWarning(R.string.result_security_arp_title, R.string.result_security_arp_desc);
                break;
            case 4:
                showWarning(R.string.result_security_ssl_title, R.string.result_security_ssl_desc);
                break;
            // Codes 6 and 7 share their titles with setContentAccel, but code 6 uses a different
            // small text here.
            case 6:
                showWarning(R.string.result_mobile_title, R.string.result_security_mobile_desc);
                break;
            case 7:
                showWarning(R.string.result_no_network_title, R.string.result_no_network_desc);
                break;
            default:
                showWarning(R.string.result_security_failed_title, R.string.result_security_failed_desc);
                break;
        }
    }

    /**
     * Why the acceleration did not run: 6 a mobile connection, 7 no network, 8 a signal too weak.
     */
    public void setContentAccel(int state) {
        if (!enable()) {
            return;
        }
        // Any state other than 6 or 7, including 8, shows the weak-signal texts.
        switch (state) {
            case 6:
                showWarning(R.string.result_mobile_title, R.string.result_accel_mobile_desc);
                break;
            case 7:
                showWarning(R.string.result_no_network_title, R.string.result_no_network_desc);
                break;
            default:
                showWarning(R.string.result_accel_weak_title, R.string.result_accel_weak_desc);
                break;
        }
    }
}
