/*
 * Binds the cloud screen layout to CloudBinding's view fields using the same id-to-slot table and
 * casts as CloudBindingAltImpl. mapBindings fills an 11-slot array from the root view, with slot 0
 * for the root layout and slots 1 to 10 from the static table, and the private constructor moves
 * each slot into its typed field. The pending state is a single flag word under this object's
 * lock; with nothing observed and no variables, executeBindings only resets it.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.view.CustomBadge;
import com.ixmeria.temppal.view.CustomProfileMaskView;

public class CloudBindingImpl extends CloudBinding {

    /**
     * No included layouts are declared, so this is passed as null.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;

    /**
     * Dirty marker: non-zero means a rebind is still due. It starts as -1, becomes 1 through
     * invalidateAll and becomes 0 in executeBindings, always under the lock.
     */
    private long mDirtyFlags = -1L;

    public CloudBindingImpl(DataBindingComponent component, View root) {
        // The slot count of 11 must stay one above the highest index in sViewsWithIds, which is
        // 10.
        this(component, root, mapBindings(component, root, 11, sIncludes, sViewsWithIds));
    }

    private CloudBindingImpl(DataBindingComponent i, View root, Object[] bindings) {
        // The casts must line up with the table: slot 1 holds the toolbar view, slot 10 the
        // recycler view, and a wrong index fails here with ClassCastException.
        super(i, root, 0
                , (Button) bindings[5]
                , (Button) bindings[4]
                , (ImageButton) bindings[7]
                , (Button) bindings[9]
                , (RecyclerView) bindings[10]
                , (TextView) bindings[3]
                , (CustomProfileMaskView) bindings[6]
                , (TextView) bindings[2]
                , (CustomBadge) bindings[8]
                , (Toolbar) bindings[1]
        );
        rootLayout = (LinearLayout) bindings[0];
        // The root layout's tag is emptied and then setRootTag attaches this binding to the root
        // view.
        rootLayout.setTag(null);
        setRootTag(root);
        // Starts with a rebind pending, so hasPendingBindings is true right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Changed under the lock; requestRebind runs outside it.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports pending work until executeBindings resets the flags.
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Reading and zeroing happen in one locked step, so a concurrent invalidateAll is
            // either seen before the reset or sets the flag again after it.
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
            return;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so this never asks for a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every id is accepted and nothing is stored.
        return true;
    }

    static {
        // Slot 0 is the root layout, so the numbering starts at 1.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.monitor_account_toolbar_title, 2);
        sViewsWithIds.put(R.id.cloud_toolbar_user_display_name, 3);
        sViewsWithIds.put(R.id.cloud_edit_button, 4);
        sViewsWithIds.put(R.id.cloud_done_button, 5);
        sViewsWithIds.put(R.id.custom_profile_mask, 6);
        sViewsWithIds.put(R.id.cloud_invitation_button, 7);
        sViewsWithIds.put(R.id.monitor_badge_count, 8);
        sViewsWithIds.put(R.id.cloud_order_button, 9);
        sViewsWithIds.put(R.id.cloud_recycler_view, 10);
    }
}
