/*
 * Adds a list screen on top of BaseFragment, with a RecyclerView, an empty-state view, an inline
 * progress bar and swipe-to-refresh. initializeRecycler must run after rootView is set and before
 * showProgress. The adapter must be assigned before progress is hidden, because hiding calls
 * refreshEmptyView. Because showProgress is overridden, getDirections in a subclass shows pbEmpty
 * instead of a dialog.
 */
package com.zenletia.fakegps.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.ui.adapters.BaseAdapter;

public class BaseRecyclerFragment<ADAPTER extends BaseAdapter> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected View emptyView;
    protected ImageView ivEmpty;
    protected ProgressBar pbEmpty;
    protected TextView tvEmpty;
    protected ADAPTER adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;

    protected void initializeRecycler(int gridColuns) {
        recyclerView = rootView.findViewById(android.R.id.list);
        emptyView = rootView.findViewById(R.id.emptyView);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        ivEmpty = rootView.findViewById(R.id.ivEmpty);
        pbEmpty = rootView.findViewById(R.id.pbEmpty);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // More than one column uses a grid; a count of 1, 0 or less gives a single vertical list.
        if (gridColuns > 1)
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridColuns));
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    protected void showProgress(boolean show) {
        int visibility = emptyView.getVisibility();

        if (show) {
            pbEmpty.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            pbEmpty.setVisibility(View.GONE);
            emptyView.setVisibility(visibility);
        }
        // The visibility restored above is then overridden according to the item count.
        if (!show)
            refreshEmptyView();
    }

    protected void refreshEmptyView() {
        if (adapter.getItemCount() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Also ends a swipe refresh, so a refresh finishes when progress is hidden or this is
        // called.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Does nothing here, so a swipe leaves the spinner running until refreshEmptyView is called.
     */
    @Override
    public void onRefresh() {

    }

}
