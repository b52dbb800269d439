/*
 * Gives callers direct, final references to the views of the cloud screen so they need no view
 * lookups. A subclass finds each view in the inflated layout and hands it to the constructor,
 * which is the only place the fields are set. The binding component, root view and observed-field
 * count go on to the ViewDataBinding base class.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmeria.temppal.view.CustomBadge;
import com.ixmeria.temppal.view.CustomProfileMaskView;

public abstract class CloudBinding extends ViewDataBinding {
  public final Button doneButton;

  public final Button editButton;

  public final ImageButton invitationButton;

  public final Button orderButton;

  public final RecyclerView recyclerView;

  public final TextView userDisplayName;

  public final CustomProfileMaskView profileMask;

  public final TextView toolbarTitle;

  public final CustomBadge badge;

  public final Toolbar toolbar;

  /**
   * The base constructor runs first with the component, root and field count, and then each given
   * view is stored as passed. A null argument leaves the matching field null for good, since the
   * fields are final.
   */
  protected CloudBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
      Button doneButton, Button editButton, ImageButton invitationButton, Button orderButton,
      RecyclerView recyclerView, TextView userDisplayName, CustomProfileMaskView profileMask,
      TextView toolbarTitle, CustomBadge badge, Toolbar toolbar) {
    super(bindingComponent, root, localFieldCount);
    this.doneButton = doneButton;
    this.editButton = editButton;
    this.invitationButton = invitationButton;
    this.orderButton = orderButton;
    this.recyclerView = recyclerView;
    this.userDisplayName = userDisplayName;
    this.profileMask = profileMask;
    this.toolbarTitle = toolbarTitle;
    this.badge = badge;
    this.toolbar = toolbar;
  }
}
