package com.belvilix.easynet.domain;

/**
 * One wireless optimisation step of the speed boost: key names the step, label is shown.
 */
public class WirelessItem {
    public String key;
    public String label;

    public WirelessItem(String key, String label) {
        this.key = key;
        this.label = label;
    }
}
