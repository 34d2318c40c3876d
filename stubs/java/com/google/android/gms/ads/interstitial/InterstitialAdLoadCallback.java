// Stand-in for Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads.interstitial;

/**
 * The real callback also has onAdFailedToLoad, which this stub lacks and never calls.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
