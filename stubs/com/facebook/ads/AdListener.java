package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network ad listener, not the real SDK: only the callbacks the
 * project implements.
 */
public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
