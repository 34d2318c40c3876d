/*
 * Receives ACTION_SEARCH intents from the main screen's search field. It shows the quoted query in
 * the toolbar, strips quote characters, saves the query as a recent suggestion and hands it to the
 * ResultAdapter. Intents at creation and intents delivered later through onNewIntent both go
 * through handleIntent. loadData only switches on the progress indicator, and only for queries of
 * four or more characters. Refresh re-runs it with the stored query.
 */
package com.zenletia.fakegps.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.models.LocationResult;
import com.zenletia.fakegps.providers.QuerySuggestionProvider;
import com.zenletia.fakegps.ui.adapters.BaseAdapter;
import com.zenletia.fakegps.ui.adapters.ResultAdapter;

public class SearchResultsActivity extends BaseRecyclerActivity<ResultAdapter> {
    private static final String TAG = SearchResultsActivity.class.getSimpleName();

    /**
     * The last cleaned query, null until a search intent has been handled.
     */
    private String query;

    ///////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        setupToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initializeRecycler(1);
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(new BaseAdapter.RecyclerListener<LocationResult>() {
            @Override
            public void onObjectSelectListener(int position, LocationResult o) {
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later searches reuse this instance and go through the same path as the launch intent.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // The toolbar shows the raw query wrapped in double quotes, before any cleaning.
            setupToolbar("\"" + query + "\"");

            // clean query
            query = query.replace("\"", "").replace("'", "");


            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    QuerySuggestionProvider.AUTHORITY, QuerySuggestionProvider.MODE);
            // The cleaned query is stored, so suggestions never contain quote characters.
            suggestions.saveRecentQuery(query, null);

            this.query = query;
            adapter.setQuery(query);

            loadData(query);
        }
    }

    ///////////////////////////////////////////////////
    // Request
    //////////////////////////////////////////////////
    private void loadData(String query) {
        // Short queries are ignored. For example, "Rom" has 3 characters and returns without
        // showing progress, while "Roma" passes.
        if (query.length() < 4) {
            return;
        }

        showProgress(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no item reaches the superclass.
        return true;
    }

    ///////////////////////////////////////////////////
    // Recycler
    //////////////////////////////////////////////////
    @Override
    public void onRefresh() {
        super.onRefresh();
        loadData(query);
    }
}
