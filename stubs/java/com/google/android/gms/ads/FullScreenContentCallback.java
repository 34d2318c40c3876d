// Stand-in for Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

/**
 * Only the dismissal callback exists here; the real class has others.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
