/*
 * Hosts the main screen: a toolbar with a navigation drawer, a search field that forwards queries
 * to SearchResultsActivity, a fragment container showing the map, and banner and interstitial ads.
 * onCreate wires the views before calling super.onCreate, then loads the map fragment and starts
 * loading an interstitial. The billing base class reports pro status through onProVersionHandled,
 * which stores it, then adds or removes the banner and shows or hides the remove-ads drawer item.
 * Back first closes the drawer. Otherwise it shows a loaded interstitial to non-pro users or sends
 * the task to the background, and dismissing the interstitial also backgrounds the task and loads
 * the next one.
 */
package com.zenletia.fakegps.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.services.JoystickService;
import com.zenletia.fakegps.services.MockGpsService;
import com.zenletia.fakegps.ui.fragments.MapFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends BillingActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set by onCreateOptionsMenu and null until the menu exists, which is why onResume checks it
     * before collapsing the search item.
     */
    private Menu menu;
    private NavigationView navigationView;
    /**
     * Non-null only while a banner sits in adViewContainer. showAds uses it as its guard, and the
     * pro branch clears it.
     */
    private AdView adView;
    /**
     * Null until a load succeeds. It is reset on every reload, so back never shows an ad that has
     * already been displayed.
     */
    private InterstitialAd mInterstitialAd = null;

    ///////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////
    public static void launch(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK lets this start from a Context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    public static void restartApplication(Context c) {
        Intent i = new Intent(c, MainActivity.class);

        // The joystick service is stopped before the main screen is brought forward. CLEAR_TOP
        // finishes any activities above an existing MainActivity in the task.
        JoystickService.stop(c);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // navigationView and the search field are set up before super.onCreate, so they already
        // exist if the billing base class reports pro status during its own onCreate.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setupSearch();

        super.onCreate(savedInstanceState);

        // Each creation, including recreation, replaces the container with a fresh map fragment
        // built with a null argument.
        changeFragment(MapFragment.newInstance(null));

        loadAdInterstitialFinishApp();
    }

    /**
     * Set when a query is submitted. onResume reads it once to collapse the search UI on return,
     * then clears it.
     */
    private boolean openSearchResult;

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Collapse the search bar when coming back from a search result.
        if (menu != null && openSearchResult) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchItem.collapseActionView();
            }

            // The search container is assumed to exist in activity_main. It is hidden again
            // because onOptionsItemSelected only ever makes it visible.
            View container = findViewById(R.id.vContainerSearch);
            container.setVisibility(View.GONE);
        }

        openSearchResult = false;
    }

    /**
     * The search field in vContainerSearch sends its query to SearchResultsActivity.
     */
    private void setupSearch() {
        SearchView searchView = findViewById(R.id.searchView);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Ties the widget to SearchResultsActivity's searchable configuration rather than this
        // activity's.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchResultsActivity.class)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Set before starting the results screen, so the onResume that runs on return
                // collapses the search bar.
                openSearchResult = true;
                Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                // Returning true marks the submit as handled, so the SearchView does not also fire
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves text changes to the widget's default behaviour.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Log.d(TAG, "mInterstitialAd.isLoaded(): " + (mInterstitialAd != null));
            // Pro users never see the interstitial. If no ad has loaded, for example after a
            // failed load, back just backgrounds the task.
            if (mInterstitialAd != null && !PreferencesUtils.isPro(this)) {
                mInterstitialAd.show(this);
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            final View container = findViewById(R.id.vContainerSearch);
            // The menu item only reveals the container. The actual SearchView already lives in the
            // layout.
            container.setVisibility(View.VISIBLE);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                changeFragment(MapFragment.newInstance(null));
                break;
            case R.id.nav_settings:
                SettingsActivity.launch(this);
                break;
            case R.id.nav_tutorial:
                IntroActivity.launch(this, true);
                break;
            case R.id.nav_remove_ads:
                openDialogPro();
                break;
            case R.id.nav_share_app:
                shareApp();
                break;
            case R.id.nav_remove_fake_location:
                // Both services are told to drop the fake location before the confirmation dialog
                // appears.
                MockGpsService.removeFakeLocation(this);
                JoystickService.removeFakeLocation(this);

                showDialogInfoRemoveFakeLocation();
                break;
        }

        // The drawer is closed for every item, including ids the switch does not match, and true
        // marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void showDialogInfoRemoveFakeLocation() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
        builderDialog.setTitle(R.string.fake_location_removed)
                .setMessage(R.string.fake_location_removed_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    ///////////////////////////////////////////////////
    // UI
    //////////////////////////////////////////////////
    private void changeFragment(Fragment container) {
        Log.d(TAG, "changeFragment()");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // commitAllowingStateLoss keeps the commit from throwing when it runs after the activity
        // state has been saved. The cost is that this change can be missing after a restore.
        transaction.replace(R.id.container, container).commitAllowingStateLoss();
    }

    public void setDrawer(@IdRes int itemId) {
        Log.d(TAG, "setDrawer=()");
        // Guards calls made before onCreate has assigned navigationView.
        if (navigationView != null) {
            navigationView.setCheckedItem(itemId);
        }
    }

    ///////////////////////////////////////////////////
    // BillingProcessor
    //////////////////////////////////////////////////
    @Override
    protected void onFinishPurchase(String productId) {
        Log.d(TAG, "onFinishPurchase: " + productId);

        // Only the pro product restarts the app so the pro state is applied. Any other product id
        // is only logged.
        if (productId.equals("com.zenletia.fakegps.buy_pro")) {
            restartApplication(this);
        }
    }

    @Override
    protected void onProVersionHandled(boolean isPro) {
        Log.d(TAG, "onProVersionHandled: " + isPro);

        // Persisted so that onBackPressed and other code read the status through PreferencesUtils.
        PreferencesUtils.setPro(this, isPro);
        if (!isPro) {
            showAds();

            navigationView.getMenu().findItem(R.id.nav_remove_ads).setVisible(true);
        } else {
            // A stored one-time flag makes the thank-you dialog appear on the first pro report
            // only, across launches.
            if (!PreferencesUtils.getBoolean(this, PreferencesUtils.PREF_INIT_MESSAGE_AFTER_PURCHASE_PRO)) {
                PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_INIT_MESSAGE_AFTER_PURCHASE_PRO, true);
                thanksPurchasePro();
            }

            TextView tvName = navigationView.getHeaderView(0).findViewById(R.id.tvAppName);
            tvName.setText(getString(R.string.app_name) + "- PRO");
            navigationView.getMenu().findItem(R.id.nav_remove_ads).setVisible(false);

            ((LinearLayout) findViewById(R.id.adViewContainer)).removeAllViews();
            // Removing the views and clearing the field lets showAds add a new banner if a later
            // report says non-pro.
            adView = null;
        }
    }

    private void thanksPurchasePro() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
        builderDialog.setMessage(R.string.thanks_buy_pro)
                .setPositiveButton(R.string.accept, null)
                .show();
    }

    ///////////////////////////////////////////////////
    // Ad
    //////////////////////////////////////////////////
    private void showAds() {
        Log.d(TAG, "showAds()");
        // Prevents a second banner when onProVersionHandled(false) runs more than once.
        if (adView != null) {
            Log.d(TAG, "already added banner ad");
            return;
        }

        // Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
        adView = new AdView(this);
        // Size and unit id must both be set before loadAd is called.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        adView.setFitsSystemWindows(true);

        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        LinearLayout lContainer = findViewById(R.id.adViewContainer);
        lContainer.addView(adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private void loadAdInterstitialFinishApp() {
        Log.d(TAG, "loadAdInterstitial()");
        // Cleared before loading, so a back press during the load backgrounds the task instead of
        // reusing the ad that was just shown.
        mInterstitialAd = null;
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                Log.d(TAG, "onAdLoaded()");
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        Log.d(TAG, "onAdDismissedFullScreenContent()");
                        // After dismissal the task goes to the background, which matches back
                        // without an ad. The method then calls itself so the next back press has a
                        // fresh ad.
                        moveTaskToBack(true);
                        loadAdInterstitialFinishApp();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed only if one is still attached. The pro path has already cleared
        // the field.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
}
