/*
 * Binds the history screen layout to HistoryDataBinding's fields through a static table of three
 * view ids. mapBindings fills a 4-slot array from the root, with slot 0 for the root layout and
 * slots 1 to 3 for the date text, the date text view and the list, and the private constructor
 * casts each slot to its field. A flag word under this object's lock marks a pending rebind, which
 * only resets it because nothing is observed.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class HistoryDataBindingImpl extends HistoryDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public HistoryDataBindingImpl(DataBindingComponent component, View root) {
        // 4 slots: the root layout plus the three ids in the static table.
        this(component, root, mapBindings(component, root, 4, sIncludes, sViewsWithIds));
    }

    private HistoryDataBindingImpl(DataBindingComponent i, View root, Object[] bindings) {
        // Slots follow the table order: 1 is date_text, 2 is history_data_date_textview and 3 is
        // history_data_recyclerview.
        super(i, root, 0
                , (TextView) bindings[1]
                , (TextView) bindings[2]
                , (RecyclerView) bindings[3]
        );
        rootLayout = (LinearLayout) bindings[0];
        // The root layout's tag is cleared, and then setRootTag stores this binding on the root.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Written under the lock, with requestRebind called after it is released.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Read and zeroed in one locked step.
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
            return;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts any id without storing the value.
        return true;
    }

    static {
        // Numbers here must match the indices cast in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.date_text, 1);
        sViewsWithIds.put(R.id.history_data_date_textview, 2);
        sViewsWithIds.put(R.id.history_data_recyclerview, 3);
    }
}
