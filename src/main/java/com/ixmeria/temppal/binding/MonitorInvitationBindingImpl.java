/*
 * Binds the invitation screen layout to MonitorInvitationBinding's single list field. mapBindings
 * fills a 2-slot array from the root view, with slot 0 for the root layout and slot 1 for the
 * recycler view id in the static table, and the private constructor casts slot 1 into the field. A
 * flag word under this object's lock marks a pending rebind, which only resets it because nothing
 * is observed and there are no variables.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmeria.temppal.R;

public class MonitorInvitationBindingImpl extends MonitorInvitationBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public MonitorInvitationBindingImpl(DataBindingComponent component, View root) {
        // Two slots: the root layout and the one id in the table.
        this(component, root, mapBindings(component, root, 2, sIncludes, sViewsWithIds));
    }

    private MonitorInvitationBindingImpl(DataBindingComponent i, View root, Object[] bindings) {
        // Slot 1 must hold a RecyclerView, or the cast throws ClassCastException.
        super(i, root, 0
                , (RecyclerView) bindings[1]
        );
        rootLayout = (LinearLayout) bindings[0];
        // The root layout's tag is cleared, and then setRootTag records this binding on the root.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set under the lock; requestRebind is called after the lock is released.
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
            // Reads and zeroes the flags in one locked step; there is nothing to apply.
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
        return true;
    }

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 1 matches the index cast in the private constructor.
        sViewsWithIds.put(R.id.monitor_invitation_recyclerView, 1);
    }
}
