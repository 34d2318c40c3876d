/*
 * Inflates item_result rows for LocationResult items and leaves binding to the base adapter, which
 * only wires the row click to the listener.
 */
package com.zenletia.fakegps.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.models.LocationResult;

public class ResultAdapter extends BaseAdapter<LocationResult, ResultAdapter.ViewHolder> {

    private Context context;
    /**
     * Empty by default rather than null until setQuery is called.
     */
    private String query = "";

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result, parent, false);
        // Taken from the parent on every view creation, so it holds the RecyclerView's context
        // once any row exists.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
