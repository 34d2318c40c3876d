/*
 * Keeps the item list for RecyclerView adapters whose subclasses create the row views. This base
 * owns the list, click dispatch and a one-pass entry animation. Each mutator changes
 * recyclerObjects first and then sends the matching RecyclerView notification. Clicks on a bound
 * row go to the single registered RecyclerListener, with the row's current position.
 */
package com.zenletia.fakegps.ui.adapters;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VHG extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VHG> {
    protected ArrayList<T> recyclerObjects;
    protected T itemToRemove;
    protected int positionForRemove;
    /**
     * Highest position animated so far by setAnimation; starting at -1 lets position 0 animate
     * first.
     */
    protected int lastPosition = -1;
    protected RecyclerListener<T> listener;

    public BaseAdapter() {
        recyclerObjects = new ArrayList<T>();
    }

    public int getPositionForRemove() {
        return positionForRemove;
    }

    @Override
    public int getItemCount() {
        if (recyclerObjects == null) return 0;
        return recyclerObjects.size();
    }

    @Override
    public void onBindViewHolder(final VHG holder, final int position) {
        final T object = recyclerObjects.get(position);
        // The click lambda reads the holder's current position, so inserts or removals without a
        // rebind still report where the item is now.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null)
                listener.onObjectSelectListener(holder.getAdapterPosition(), object);
        });
    }

    @Override
    public void onViewDetachedFromWindow(VHG holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public void setListener(RecyclerListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Appends the objects one at a time and notifies each new last index; for an empty adapter and
     * two objects, that is inserts at 0 then 1.
     */
    public void addObjects(List<T> objects) {
        for (T object : objects) {
            recyclerObjects.add(object);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Unlike addNormalObject, this puts the object at the top and shifts every existing row down
     * by one.
     */
    public void addObject(T object) {
        recyclerObjects.add(0, object);
        notifyItemInserted(0);
    }

    public void removeLast() {
        if (getItemCount() > 0) {
            recyclerObjects.remove(getItemCount() - 1);
            // The count is read after removal, so it equals the removed index: with 3 items, index
            // 2 is removed and position 2 is notified.
            notifyItemRemoved(getItemCount());
        }
    }

    public void addNormalObject(T object) {
        recyclerObjects.add(object);
        notifyItemInserted(getItemCount() - 1);
    }

    public void setNormalObjects(List<T> objects) {
        recyclerObjects.clear();
        recyclerObjects.addAll(objects);
        notifyDataSetChanged();
    }

    public void clear() {
        lastPosition = -1;
        recyclerObjects.clear();
        notifyDataSetChanged();
    }

    public void updateItem(T object, int position) {
        recyclerObjects.set(position, object);
        notifyItemChanged(position);
    }

    public T getItemToRemove() {
        return itemToRemove;
    }

    /**
     * Returns the live list, not a copy; changes made through it send no notification.
     */
    public List<T> getItems() {
        return recyclerObjects;
    }

    /**
     * Animates a row only the first time its position passes the highest one seen, so scrolling
     * back up does not replay it; clear() resets this.
     */
    public void setAnimation(View viewToAnimate, int position, int animationId) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), animationId);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public static class VH extends RecyclerView.ViewHolder {
        public VH(View itemView) {
            super(itemView);
        }
    }

    public interface RecyclerListener<T> {
        void onObjectSelectListener(int position, T object);
    }
}
