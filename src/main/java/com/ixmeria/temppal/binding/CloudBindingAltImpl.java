/*
 * Binds the cloud screen layout to CloudBinding's view fields by looking views up through a static
 * id table. The public constructor has mapBindings walk the root into an 11-slot array, with slot
 * 0 for the root layout and slots 1 to 10 for the ids in the table; the private constructor then
 * casts each slot into its field. A single flag word, guarded by this object's lock, records
 * whether a rebind is pending, and because no variables or fields are observed, a rebind only
 * clears it.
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

public class CloudBindingAltImpl extends CloudBinding {

    /**
     * No included layouts, so mapBindings gets no include information.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;

    /**
     * Non-zero means a rebind is pending. It starts with all bits set, invalidateAll sets it to 1,
     * and executeBindings clears it; it is read and written only under the lock on this object.
     */
    private long mDirtyFlags = -1L;

    public CloudBindingAltImpl(DataBindingComponent component, View root) {
        // 11 is the root slot plus the ten ids in sViewsWithIds; the count must grow if an id is
        // added to the table.
        this(component, root, mapBindings(component, root, 11, sIncludes, sViewsWithIds));
    }

    private CloudBindingAltImpl(DataBindingComponent i, View root, Object[] bindings) {
        // Zero local fields, matching onFieldChange, which never reacts. Each index follows the
        // static table, for example slot 5 is cloud_done_button and becomes doneButton.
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
        // Clears any tag on the root layout before setRootTag records this binding on the root
        // view.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Written under the lock so it cannot interleave with executeBindings clearing it;
            // requestRebind is called after the lock is released.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, and again after each
            // invalidateAll.
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Takes and clears the flags in one locked step; no variables exist, so there is
            // nothing more to apply.
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
            return;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is observed, so a field change never schedules a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id without keeping the value, so setting a variable never marks the
        // binding dirty.
        return true;
    }

    static {
        // Each slot number must match the index the private constructor casts, and slot 0 stays
        // reserved for the root layout.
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
