/*
 * Checks the main screen of an unpaid install, and how it changes when pro is reported. Each test
 * opens the main screen through the host and keeps the activity on top. The interstitial counter
 * is process-wide, so each test reads it before and after an action and asserts only the
 * difference. The drawer, the back key, the pro offer, sharing and the pro thanks are each driven
 * through host steps or direct calls.
 */
package com.zenletia.fakegps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.zenletia.fakegps.HostedTest;
import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.ui.fragments.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends HostedTest {
    private MainActivity main;

    @Before
    public void open() {
        openMainScreen();
        main = (MainActivity) host.top();
    }

    private NavigationView nav() {
        return main.findViewById(R.id.nav_view);
    }

    @Test
    public void showsToolbarMapBannerAndTheUnpaidDrawer() {
        assertNotNull(main.getSupportActionBar());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        ViewGroup ads = main.findViewById(R.id.adViewContainer);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // Six drawer items, with remove ads visible while the install is not pro.
        assertEquals(6, nav().getMenu().size());
        assertTrue(nav().getMenu().findItem(R.id.nav_remove_ads).isVisible());
        assertFalse(PreferencesUtils.isPro(main));
    }

    @Test
    public void backClosesTheDrawerElseShowsAFreshInterstitialEachTime() {
        // shownCount is static and never reset, so only the change from this snapshot counts.
        int shown = InterstitialAd.shownCount;
        host.step("drawer");
        // The first back only closes the open drawer, so no interstitial is counted.
        host.step("back");
        assertEquals(shown, InterstitialAd.shownCount);
        // The drawer slides shut as it is drawn; nothing is drawn here.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(nav(), false);

        // With the drawer shut, each back shows one interstitial, so two backs add exactly two.
        host.step("back");
        host.step("back");
        assertEquals(shown + 2, InterstitialAd.shownCount);
    }

    @Test
    public void proOfferStartsThePurchaseWhichChangesNothingUnpaid() {
        // Opens the pro offer dialog. Confirming it starts the purchase, which in this run leaves
        // the app unpaid, with the menu item and the banner unchanged.
        host.step("menu nav_remove_ads");
        assertTrue(host.dialog() != null);
        host.step("button ok");
        assertFalse(PreferencesUtils.isPro(main));
        assertTrue(nav().getMenu().findItem(R.id.nav_remove_ads).isVisible());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adViewContainer)).getChildCount());
    }

    @Test
    public void shareOpensAChooserWithTheAppsText() {
        host.step("menu nav_share_app");
        // The share action leaves the app as a chooser that wraps the send intent, and the send
        // intent's text must name the package.
        Intent chooser = host.external.peek();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
    }

    @Test
    public void proReportThanksOnceMarksTheHeaderAndRemovesAds() {
        // Reported twice so the test can check that the thanks dialog appears only once.
        main.onProVersionHandled(true);
        main.onProVersionHandled(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView name = nav().getHeaderView(0).findViewById(R.id.tvAppName);
        // A pro report adds a "- PRO" suffix to the header name, hides remove ads and empties the
        // banner container.
        assertTrue(name.getText().toString().endsWith("- PRO"));
        assertFalse(nav().getMenu().findItem(R.id.nav_remove_ads).isVisible());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adViewContainer)).getChildCount());
        int shown = InterstitialAd.shownCount;
        // With pro on, back shows no interstitial.
        host.step("back");
        assertEquals(shown, InterstitialAd.shownCount);
    }
}
