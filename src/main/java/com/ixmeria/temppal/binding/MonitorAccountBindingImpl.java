/*
 * Binds the monitor account screen layout to MonitorAccountBinding's fields with the same id table
 * and casts as MonitorAccountAltBindingImpl. mapBindings resolves the root into 22 slots, with
 * slot 0 for the root layout and slots 1 to 21 for the table's ids, and the private constructor
 * passes them to the base in parameter order. Pending work is a single flag word guarded by this
 * object's lock; since nothing is observed and there are no variables, executeBindings only clears
 * it.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.view.CustomProfileMaskView;
import com.ixmeria.temppal.view.ReaderAccountChartView;

public class MonitorAccountBindingImpl extends MonitorAccountBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Filled in the static block; maps each view id to its slot in the bindings array.
     */
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;

    /**
     * Non-zero while a rebind is due: -1 at creation, 1 after invalidateAll and 0 after
     * executeBindings, changed only under the lock.
     */
    private long mDirtyFlags = -1L;

    public MonitorAccountBindingImpl(DataBindingComponent component, View root) {
        // The slot count of 22 must stay one above the highest table index, which is 21.
        this(component, root, mapBindings(component, root, 22, sIncludes, sViewsWithIds));
    }

    private MonitorAccountBindingImpl(DataBindingComponent i, View root, Object[] bindings) {
        // Order matches the base constructor's parameters: slot 1 (custom profile mask) is the
        // fourth argument, slot 2 (toolbar title) the eighteenth, and slot 20 (resolution image
        // button) the thirteenth. A mismatch between these indices and the static table either
        // assigns the wrong view or fails the cast.
        super(i, root, 0
                , (View) bindings[7]
                , (ReaderAccountChartView) bindings[19]
                , (ImageButton) bindings[17]
                , (CustomProfileMaskView) bindings[1]
                , (ImageButton) bindings[18]
                , (TextView) bindings[14]
                , (TextView) bindings[16]
                , (ImageView) bindings[9]
                , (RelativeLayout) bindings[8]
                , (TextView) bindings[10]
                , (ImageView) bindings[13]
                , (ImageView) bindings[12]
                , (ImageButton) bindings[20]
                , (ImageView) bindings[15]
                , (ImageView) bindings[5]
                , (ImageView) bindings[3]
                , (TextView) bindings[4]
                , (TextView) bindings[2]
                , (RelativeLayout) bindings[6]
                , (RelativeLayout) bindings[11]
                , (View) bindings[21]
        );
        rootLayout = (LinearLayout) bindings[0];
        // Removes the root layout's tag, and setRootTag then links this binding to the root view.
        rootLayout.setTag(null);
        setRootTag(root);
        // Starts dirty, so the first rebind pass has something to clear.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Changed while holding the lock; requestRebind runs outside it.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until executeBindings zeroes the flags.
            if (mDirtyFlags != 0L) return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Read and reset in one locked step, so a concurrent invalidateAll either happens
            // before the reset or sets the flag again after it.
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
            return;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields nothing is observed, so this always declines a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts every id without keeping the value.
        return true;
    }

    static {
        // The numbers must match the bindings indices cast in the private constructor, with 0
        // reserved for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.monitor_account_custom_profile_mask, 1);
        sViewsWithIds.put(R.id.monitor_account_toolbar_title, 2);
        sViewsWithIds.put(R.id.monitor_account_toolbar_connection_status_imageview, 3);
        sViewsWithIds.put(R.id.monitor_account_toolbar_connection_status_textView, 4);
        sViewsWithIds.put(R.id.monitor_account_toolbar_battery_imageview, 5);
        sViewsWithIds.put(R.id.monitor_account_top_relative_layout, 6);
        sViewsWithIds.put(R.id.horizontal_middle_line, 7);
        sViewsWithIds.put(R.id.monitor_account_location_layout, 8);
        sViewsWithIds.put(R.id.monitor_account_location_image, 9);
        sViewsWithIds.put(R.id.monitor_account_location_text, 10);
        sViewsWithIds.put(R.id.monitor_account_user_photo_layout, 11);
        sViewsWithIds.put(R.id.monitor_account_photo_mask_image, 12);
        sViewsWithIds.put(R.id.monitor_account_photo_image, 13);
        sViewsWithIds.put(R.id.monitor_account_data_text, 14);
        sViewsWithIds.put(R.id.monitor_account_shadow_image_divider, 15);
        sViewsWithIds.put(R.id.monitor_account_date_text_view, 16);
        sViewsWithIds.put(R.id.monitor_account_cloud_refresh_button, 17);
        sViewsWithIds.put(R.id.monitor_account_data_log_button, 18);
        sViewsWithIds.put(R.id.monitor_account_chart, 19);
        sViewsWithIds.put(R.id.monitor_account_resolution_imagebtn, 20);
        // Slot 21 is the last slot and is passed as the final constructor argument.
        sViewsWithIds.put(R.id.view, 21);
    }
}
