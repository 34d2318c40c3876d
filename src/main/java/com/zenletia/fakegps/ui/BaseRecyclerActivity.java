/*
 * Gives list screens shared wiring. initializeRecycler finds the list, the empty-state views and
 * the refresh layout by their ids. showProgress and refreshEmptyView then switch between spinner,
 * list and empty view based on the adapter's item count. onRefresh does nothing here, so a pull
 * only shows the refresh spinner until refreshEmptyView clears it or a subclass overrides
 * onRefresh.
 */
package com.zenletia.fakegps.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.ui.adapters.BaseAdapter;

/**
 * The activity twin of BaseRecyclerFragment: a toolbar, a list, an empty view and pull-to-refresh.
 * The content view must be set before initializeRecycler, and adapter before progress ends.
 */
public class BaseRecyclerActivity<ADAPTER extends BaseAdapter> extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    protected View emptyView;
    protected ImageView ivEmpty;
    protected ProgressBar pbEmpty;
    protected TextView tvEmpty;
    protected ADAPTER adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Only sets the title; it does not install the toolbar.
     */
    protected void setupToolbar(String title) {
        setTitle(title);
    }

    protected void initializeRecycler(int gridColumns) {
        recyclerView = findViewById(android.R.id.list);
        emptyView = findViewById(R.id.emptyView);
        tvEmpty = findViewById(R.id.tvEmpty);
        ivEmpty = findViewById(R.id.ivEmpty);
        pbEmpty = findViewById(R.id.pbEmpty);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // More than one column gives a grid; 1, 0 or a negative count gives a single-column list.
        recyclerView.setLayoutManager(gridColumns > 1 ? new GridLayoutManager(this, gridColumns) : new LinearLayoutManager(this));
    }

    protected void showProgress(boolean show) {
        pbEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // While loading, only the spinner shows, and the list's visibility is left as it was.
            emptyView.setVisibility(View.GONE);
        } else {
            refreshEmptyView();
        }
    }

    protected void refreshEmptyView() {
        boolean empty = adapter.getItemCount() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Also ends any pull-to-refresh spinner, whatever the count.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
    }
}
