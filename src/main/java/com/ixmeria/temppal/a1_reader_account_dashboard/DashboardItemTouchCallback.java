/*
 * Configures ItemTouchHelper for the dashboard list: rows can be dragged vertically to reorder,
 * and each accepted move goes to an ItemMoveListener. While a row is selected it is lifted through
 * ElevationListener. In clearView it is dropped back and its alpha reset to full.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class DashboardItemTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    /**
     * DashboardAdapter implements this by swapping the two rows, notifying the move and asking its
     * listener to save the order.
     */
    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    public interface ElevationListener {
        void liftCard();
        void dropCard();
    }

    private final ItemMoveListener adapter;

    public DashboardItemTouchCallback(ItemMoveListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up | down dragging only in linear layouts, no swiping
        final int dragFlags = recyclerView.getLayoutManager() instanceof LinearLayoutManager ? 3 : 0;
        final int swipeFlags = 0;
        // dragFlags of 3 is ItemTouchHelper UP | DOWN; GridLayoutManager extends
        // LinearLayoutManager, so grids also get these flags, while other managers get no drag.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // DO NOT allow dragging across different view types
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Returning true tells the helper the adapter has already moved the item.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag starts only through an explicit startDrag request,
        // which DashboardAdapter makes on ACTION_DOWN of the reorder control.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // swipe state: fade the item out as it moves sideways
        if (actionState == 1) {
            // Worked example: a 400 px wide row swiped by dX = -100 gets alpha 1 - 100/400 = 0.75
            // and shifts 100 px left.
            float alpha = 1f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // any state other than idle
        if (actionState != 0) {
            if (viewHolder instanceof ElevationListener) {
                ((ElevationListener) viewHolder).liftCard();
            }
        }
        // The card is lifted before super.onSelectedChanged runs, for any non-idle state.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha is restored because the swipe drawing in onChildDraw may have left the view faded.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ElevationListener) {
            ((ElevationListener) viewHolder).dropCard();
        }
    }
}
