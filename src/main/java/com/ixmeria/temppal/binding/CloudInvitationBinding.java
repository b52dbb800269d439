/*
 * Holds typed references to the five views of a cloud invitation row: check and uncheck buttons,
 * name text, picture and enclosing layout. A subclass passes in the views already found in the
 * inflated layout, so callers use these fields instead of view lookups.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class CloudInvitationBinding extends ViewDataBinding {
    public final ImageButton checkButton;
    public final TextView nameText;
    public final ImageView pictureImage;
    public final ImageButton uncheckButton;
    public final LinearLayout layout;

    /**
     * localFieldCount goes straight to ViewDataBinding. Each view is stored once in a final field,
     * so it cannot be swapped later.
     */
    protected CloudInvitationBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , ImageButton checkButton
        , TextView nameText
        , ImageView pictureImage
        , ImageButton uncheckButton
        , LinearLayout layout
        ) {
        super(bindingComponent, root, localFieldCount);
        this.checkButton = checkButton;
        this.nameText = nameText;
        this.pictureImage = pictureImage;
        this.uncheckButton = uncheckButton;
        this.layout = layout;
    }

}
