/*
 * Checks how AdConfigHelper.setAdId fills an AdManager's public fields from an ad type name.
 * LOCK_SCREEN gets its placement id, one shared AdMob id for banner and interstitial, and 600000
 * ms (ten-minute) intervals.
 */
package com.belvilix.easynet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvilix.easynet.manager.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigHelperTest {

    @Test
    public void lockScreenGetsItsIdsAndTenMinuteIntervals() {
        AdManager manager = new AdManager();
        AdConfigHelper.setAdId(manager, "LOCK_SCREEN");
        assertEquals("LOCK_SCREEN", manager.adType);
        assertEquals("YOUR_FACEBOOK_PLACEMENT_ID_6", manager.facebookPlacementId);
        assertEquals(manager.admobBannerId, manager.admobInterstitialId);
        assertEquals(600000, manager.refreshIntervalMs);
        assertEquals(600000, manager.displayIntervalMs);
    }

    @Test
    public void otherCaseOrUnlistedTypeLeavesFields() {
        AdManager manager = new AdManager();
        // Neither lower-case "home" nor "BANNER" sets anything, so null and zero defaults remain.
        // The match is case-sensitive.
        AdConfigHelper.setAdId(manager, "home");
        AdConfigHelper.setAdId(manager, "BANNER");
        assertNull(manager.adType);
        assertNull(manager.facebookPlacementId);
        assertEquals(0, manager.refreshIntervalMs);
    }
}
