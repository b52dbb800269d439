package com.ixmeria.temppal.a1_reader_account_dashboard;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Drag-only reordering: moves go to the ItemMoveListener, and cards lift while dragged and drop
 * back when released.
 */
public class DashboardItemTouchCallback extends android.support.v7.widget.a.a_2.a_3 {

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
    public int a(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        // up | down dragging only in linear layouts, no swiping
        final int dragFlags = recyclerView.getLayoutManager() instanceof LinearLayoutManager ? 3 : 0;
        final int swipeFlags = 0;
        return aD(dragFlags, swipeFlags);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.x source, RecyclerView.x target) {
        // DO NOT allow dragging across different view types
        if (source.kv() != target.kv()) {
            return false;
        }
        adapter.onItemMove(source.ks(), target.ks());
        return true;
    }

    @Override
    public boolean mm() {
        return false;
    }

    @Override
    public boolean mn() {
        return true;
    }

    @Override
    public void i(RecyclerView.x viewHolder, int direction) {
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.x viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // swipe state: fade the item out as it moves sideways
        if (actionState == 1) {
            // Alpha falls linearly with horizontal offset. With width 400, dX 100 gives 0.75, and
            // dX equal to the width gives 0.
            float alpha = 1f - Math.abs(dX) / viewHolder.RC.getWidth();
            viewHolder.RC.setAlpha(alpha);
            viewHolder.RC.setTranslationX(dX);
        } else {
            super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void j(RecyclerView.x viewHolder, int actionState) {
        // any state other than idle
        if (actionState != 0) {
            if (viewHolder instanceof ElevationListener) {
                ((ElevationListener) viewHolder).liftCard();
            }
        }
        // The card is lifted before super.j runs, for any non-idle state.
        super.j(viewHolder, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        super.d(recyclerView, viewHolder);
        // Alpha is reset to 1 so a faded view is fully opaque when reused; dropCard then restores
        // elevation 6.
        viewHolder.RC.setAlpha(1.0f);
        if (viewHolder instanceof ElevationListener) {
            ((ElevationListener) viewHolder).dropCard();
        }
    }
}
