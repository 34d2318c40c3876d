/*
 * Provides shared fragment behaviour: loading and showing interstitial ads, a background
 * walking-directions request, a progress dialog, and dialogs that guide the user to mock-location
 * developer settings. onCreateView starts the ad load, and each dismissal of a shown ad starts the
 * next load, so at most one loaded ad is held at a time. getDirections shows progress, blocks on
 * the request off the UI thread, then hands the result to onDirectionsResult on the UI thread,
 * whose base version hides progress. The context field is read throughout but never assigned here,
 * so a subclass must set it first.
 */
package com.zenletia.fakegps.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.GeolocationHelper;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DirectionsApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;

import java.io.IOException;

import org.joda.time.DateTime;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    protected ProgressDialog progressDialog;
    protected View rootView;
    protected Context context;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view; subclasses that inflate their own layout should still call this to keep
        // the ad cycle running.
        loadInterstitialAd();
        return null;
    }

    private void loadInterstitialAd() {
        // Cleared first so that showInterstitial reports "not loaded" until this load succeeds; no
        // failure callback is overridden, so a failed load leaves it null.
        mInterstitialAd = null;
        InterstitialAd.load(requireContext(),"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        Log.d(TAG, "onAdLoaded()");
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // An interstitial can be shown only once, so a fresh one is
                                // requested for the next showInterstitial.
                                Log.d(TAG, "onAdDismissedFullScreenContent(0");
                                // Load another interstitial ad
                                loadInterstitialAd();
                            }
                        });
                    }
                });
    }

    protected void getDirections(LatLng from, LatLng to) {
        // The walk departs now; the library refuses a request that also sets an arrival time.
        DateTime now = new DateTime();
        showProgress(true);
        // Runs on its own thread because await() blocks until the network reply arrives.
        new Thread(() -> {
            try {
                // Coordinates are sent as "lat,lng" text, so LatLng(48.85, 2.35) becomes
                // "48.85,2.35".
                DirectionsResult result = DirectionsApi.newRequest(GeolocationHelper.getGeoContext(context))
                        .mode(TravelMode.WALKING)
                        .origin(from.latitude + "," + from.longitude)
                        .destination(to.latitude + "," + to.longitude)
                        .departureTime(now)
                        .await();
                // The result is posted to the UI thread only while the fragment is attached.
                // Otherwise it is dropped; onDetach has hidden the progress dialog.
                if (getActivity() != null && isAdded())
                    getActivity().runOnUiThread(() -> onDirectionsResult(result));
            } catch (ApiException | InterruptedException | IOException e) {
                // On failure the stack trace is printed and the caller gets a result with no route.
                e.printStackTrace();
                // An empty routes array, rather than null, lets onDirectionsResult check
                // routes.length for the no-route case.
                DirectionsResult none = new DirectionsResult();
                none.routes = new DirectionsRoute[0];
                if (getActivity() != null && isAdded())
                    getActivity().runOnUiThread(() -> onDirectionsResult(none));
            }
        }).start();

    }

    @Override
    public void onDetach() {
        // Hides the dialog while the host activity still exists, so it does not outlive the
        // fragment.
        showProgress(false);
        super.onDetach();
    }

    /**
     * Called on the UI thread with either the route or an empty result; overrides should call
     * super to clear the progress indicator.
     */
    protected void onDirectionsResult(DirectionsResult result) {
        showProgress(false);
    }


    protected void showProgress(boolean show) {
        if (show) {
            // Each true call builds a new dialog and overwrites the field; a false call dismisses
            // only the dialog currently referenced.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    protected void showMockLocationHelp() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.mock_location_is_required)
                .setNegativeButton(R.string.cancel, null)
                .setView(R.layout.dialog_mock_location)
                .setPositiveButton(R.string.developer_options, (dialogInterface, i) -> {
                    // If no activity handles developer settings, the user is shown how to enable
                    // developer options instead of launching them.
                    Intent intentDeveloper = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    if (intentDeveloper.resolveActivity(context.getPackageManager()) == null)
                        showEnableDeveloperOptionsHelp();
                    else startActivityForResult(intentDeveloper, 12);
                }).show();

    }

    protected void showEnableDeveloperOptionsHelp() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.developer_options_is_required)
                .setMessage(R.string.developer_options_steps)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void showInterstitial(){
        Log.d(TAG,"showInterstitial()");
        // An ad shows only when three checks pass in order: not pro, ad loaded, and the preference
        // saying an ad is due; each failed check just logs.
        if (!PreferencesUtils.isPro(context)) {
            if (mInterstitialAd != null) {
                if (PreferencesUtils.isShowInterstitialAd(context)) {
                    Log.d(TAG,"ShowInterstitialAd by max selected");
                    mInterstitialAd.show(requireActivity());
                }else{
                    Log.i(TAG,"Interstitial reject because is not needed yet ");
                }
            }else{
                Log.i(TAG,"Interstitial Ad not loaded yet");
            }
        }else{
            Log.d(TAG,"InterstitialAd reject because pro version");
        }
    }
}
