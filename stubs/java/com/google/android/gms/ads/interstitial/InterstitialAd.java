// Stand-in for Google Mobile Ads (not served here): a load hands back an ad on the main looper;
// showing it ends at once, as if the user closed it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    /**
     * How many interstitials were shown in this process.
     */
    public static int shownCount = 0;
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Every load succeeds here and ignores its ad unit and request, unlike the real loader,
        // which can report a failure.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        shownCount++;
        Log.i("InterstitialAd", "shown in " + activity.getClass().getSimpleName());
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
