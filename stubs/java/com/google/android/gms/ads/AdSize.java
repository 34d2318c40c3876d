// Stand-in for Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Keeps only the height; the real banner size is also 320 dp wide.
     */
    public static final AdSize BANNER = new AdSize(50);
    final int height;

    /** The height in dp. */
    AdSize(int height) {
        this.height = height;
    }
}
