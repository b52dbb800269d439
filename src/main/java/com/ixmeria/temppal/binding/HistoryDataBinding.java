/*
 * Holds final references to the history screen's two text views and its list, set once by the
 * constructor from views a subclass found in the inflated layout, after the ViewDataBinding base
 * receives the component, root and observed-field count.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public abstract class HistoryDataBinding extends ViewDataBinding {
  public final TextView dateText;

  public final TextView dateTextView;

  public final RecyclerView recyclerView;

  protected HistoryDataBinding(DataBindingComponent bindingComponent, View root,
      int localFieldCount, TextView dateText, TextView dateTextView, RecyclerView recyclerView) {
    super(bindingComponent, root, localFieldCount);
    this.dateText = dateText;
    this.dateTextView = dateTextView;
    this.recyclerView = recyclerView;
  }
}
