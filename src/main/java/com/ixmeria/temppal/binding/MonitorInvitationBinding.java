/*
 * Holds a final reference to the invitation screen's list, set once by the constructor after the
 * ViewDataBinding base receives the component, root and field count.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class MonitorInvitationBinding extends ViewDataBinding {
  public final RecyclerView recyclerView;

  protected MonitorInvitationBinding(DataBindingComponent bindingComponent, View root,
      int localFieldCount, RecyclerView recyclerView) {
    super(bindingComponent, root, localFieldCount);
    this.recyclerView = recyclerView;
  }
}
