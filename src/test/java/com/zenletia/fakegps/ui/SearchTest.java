/*
 * Exercises the search flow. Each test opens the main screen and the search action, then submits a
 * query through the host. A six-letter query loads with the progress bar shown, while a
 * three-letter one loads nothing. Submitted text is saved without its quote marks as a suggestion,
 * which can be read back from the suggestion provider.
 */
package com.zenletia.fakegps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.zenletia.fakegps.HostedTest;
import com.zenletia.fakegps.R;
import com.zenletia.fakegps.providers.QuerySuggestionProvider;

import org.junit.Before;
import org.junit.Test;

public class SearchTest extends HostedTest {

    @Before
    public void openSearch() {
        openMainScreen();
        host.step("menu action_search");
    }

    /**
     * Visibility of the progress bar on whichever activity is on top.
     */
    private int progress() {
        return host.top().findViewById(R.id.pbEmpty).getVisibility();
    }

    @Test
    public void longQueriesLoadWithProgressAndRefreshAgain() {
        host.step("submit Madrid");
        SearchResultsActivity results = (SearchResultsActivity) host.top();
        // The title wraps the query in double quotes.
        assertEquals("\"Madrid\"", results.getTitle().toString());
        assertEquals(View.VISIBLE, progress());

        // Hidden by hand first, so the test passes only if the refresh shows it again.
        results.findViewById(R.id.pbEmpty).setVisibility(View.GONE);
        host.step("refresh");
        assertEquals(View.VISIBLE, progress());

        host.step("menu android:home");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals(View.GONE, host.top().findViewById(R.id.vContainerSearch).getVisibility());
    }

    @Test
    public void shortQueriesLoadNothing() {
        host.step("submit Mad");
        // "Mad" is too short to start a load, so the bar stays hidden.
        assertEquals(View.GONE, progress());
    }

    @Test
    public void queriesAreSavedWithoutQuotesAsSuggestions() {
        host.step("submit \"Ma'drid\"");
        // Gives the save 300 ms on the host's clock before the provider is queried.
        host.step("wait 300");
        Uri uri = Uri.parse("content://" + QuerySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Queries the provider with "Mad" as the argument; the first row must hold the saved text,
        // with both the double and the single quotes gone.
        try (Cursor c = host.app.getContentResolver().query(uri, null, " ?", new String[]{"Mad"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Madrid", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }
}
