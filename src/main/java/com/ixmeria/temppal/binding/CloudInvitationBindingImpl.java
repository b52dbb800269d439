/*
 * Binds the cloud invitation row layout, which has no bound variables. The public constructor
 * finds the views by id, hands them to CloudInvitationBinding and marks the binding dirty so a
 * rebind is requested. invalidateAll, hasPendingBindings and executeBindings share the dirty flag
 * under the instance lock. executeBindings only takes and clears it, as no expressions are bound.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.ixmeria.temppal.R;

public class CloudInvitationBindingImpl extends CloudInvitationBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array from mapBindings. Slot 0 is left for the root
     * layout, which is why five slots are requested for four ids.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cloud_invitation_picture, 1);
        sViewsWithIds.put(R.id.cloud_invitation_name, 2);
        sViewsWithIds.put(R.id.cloud_invitation_uncheck_imageButton, 3);
        sViewsWithIds.put(R.id.cloud_invitation_check_imageButton, 4);
    }

    public CloudInvitationBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    /**
     * Slot order is 0 root LinearLayout, 1 picture, 2 name, 3 uncheck button, 4 check button. The
     * casts must follow this order or construction throws ClassCastException.
     */
    private CloudInvitationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Clears the root's layout tag, then setRootTag tags the root for this binding.
        this.layout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 makes hasPendingBindings report true until executeBindings resets the
                // flags to 0.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
