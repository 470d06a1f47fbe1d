/*
 * Maps a placement name to a fixed set of ad settings and writes them into the public fields of an
 * AdManager passed in. The method changes the caller's object and returns nothing, so the caller
 * must create the AdManager first and read its fields only after this call. Each recognised name
 * sets the same six fields: the name itself, one Facebook id, two AdMob ids and two millisecond
 * intervals.
 */
package com.belvilix.easynet.utils;

import com.belvilix.easynet.manager.AdManager;

/**
 * Fills in the ad ids and intervals for an ad placement.
 */
public final class AdConfigHelper {

    /**
     * Matching uses String.equals, so names are case-sensitive and "home" matches no case. An
     * unrecognised name leaves every field on adManager unchanged, so values from an earlier call
     * survive.
     */
    public static void setAdId(AdManager adManager, String adType){
        // A null adType makes this switch throw NullPointerException before any field is written.
        switch (adType){
            // In every case adType is set to the literal just matched, and the banner and
            // interstitial ids are the same string.
            case "SPLASH":
                adManager.adType = "SPLASH";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_9";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_8";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_8" ;
                // 600000 ms is 10 minutes, the same value the next line writes as 10*60*1000.
                adManager.refreshIntervalMs = 600000 ;
                adManager.displayIntervalMs = 10*60*1000 ;
                break ;
            case "HOME":
                adManager.adType = "HOME";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_5";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_5";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_5" ;
                // 3600000 ms is 60 minutes, the longest refresh interval here, while the display
                // interval is 60000 ms, one minute.
                adManager.refreshIntervalMs = 3600000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            // HOTSPOT, DATA_USAGE, WIFI_CONNECT, SPOOF_NET and DAILY_REPORT write identical ids
            // ending in _4 and identical intervals. A change made to one of these cases does not
            // reach the others.
            case "HOTSPOT":
                adManager.adType = "HOTSPOT";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_4";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_4";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_4" ;
                // 2*60*1000 evaluates to 120000 ms, two minutes, and int arithmetic is enough
                // because the result is far below Integer.MAX_VALUE.
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "COLORFUL_EGG":
                adManager.adType = "COLORFUL_EGG";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_2";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_2";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_2" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            // LOCK_SCREEN and DAILY_REPORT_DETAIL share AdMob ids ending in _6 and both use 600000
            // ms for each interval, but their Facebook ids differ.
            case "LOCK_SCREEN":
                adManager.adType = "LOCK_SCREEN";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_6";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_6";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_6" ;
                adManager.refreshIntervalMs = 10*60*1000 ;
                adManager.displayIntervalMs = 10*60*1000 ;
                break ;
            // Here the Facebook suffix (_8) differs from the AdMob suffix (_7), as in SPLASH with
            // _9 and _8.
            case "NEWS":
                adManager.adType = "NEWS";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_8";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_7";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_7" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "DATA_USAGE":
                adManager.adType = "DATA_USAGE";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_4";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_4";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_4" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "REAL_SPEED":
                adManager.adType = "REAL_SPEED";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_3";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_3";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_3" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "WIFI_CONNECT":
                adManager.adType = "WIFI_CONNECT";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_4";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_4";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_4" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "SPOOF_NET":
                adManager.adType = "SPOOF_NET";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_4";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_4";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_4" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "DAILY_REPORT":
                adManager.adType = "DAILY_REPORT";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_4";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_4";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_4" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                break ;
            case "DAILY_REPORT_DETAIL":
                adManager.adType = "DAILY_REPORT_DETAIL";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_7";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_6";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_6" ;
                adManager.refreshIntervalMs = 10*60*1000 ;
                adManager.displayIntervalMs = 10*60*1000 ;
                break ;
            // RESULT uses the _1 ids with the common pair of a two-minute refresh and a one-minute
            // display interval.
            case "RESULT":
                adManager.adType = "RESULT";
                adManager.facebookPlacementId  = "YOUR_FACEBOOK_PLACEMENT_ID_1";
                adManager.admobBannerId = "YOUR_ADMOB_AD_UNIT_ID_1";
                adManager.admobInterstitialId = "YOUR_ADMOB_AD_UNIT_ID_1" ;
                adManager.refreshIntervalMs = 2*60*1000 ;
                adManager.displayIntervalMs = 1*60*1000 ;
                // Every case ends in break, so no case falls through into the next case's
                // assignments.
                break ;
        }
    }

}
