/*
 * Gives callers final, typed references to every named view of the monitor account screen,
 * including toolbar status views, location and photo views, chart, buttons and layout containers.
 * A subclass resolves the views from the inflated layout and passes them in one constructor call,
 * which is the only place the fields are set. Because the fields are final and public, a caller
 * can read them at any time after construction and none can be swapped for another view.
 */
package com.ixmeria.temppal.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.view.CustomProfileMaskView;
import com.ixmeria.temppal.view.ReaderAccountChartView;

public abstract class MonitorAccountBinding extends ViewDataBinding {
  /**
   * Typed as plain View because it is only used as a view reference, not for any widget-specific
   * behaviour.
   */
  public final View horizontalMiddleLine;

  public final ReaderAccountChartView chartView;

  public final ImageButton cloudRefreshButton;

  public final CustomProfileMaskView profileMask;

  public final ImageButton dataLogButton;

  public final TextView dataText;

  public final TextView dateTextView;

  public final ImageView locationImage;

  public final RelativeLayout locationLayout;

  public final TextView locationText;

  public final ImageView photoImage;

  public final ImageView photoMaskImage;

  public final ImageButton resolutionButton;

  public final ImageView shadowImageDivider;

  public final ImageView batteryImageView;

  public final ImageView connectionStatusImageView;

  public final TextView connectionStatusTextView;

  public final TextView toolbarTitle;

  public final RelativeLayout topRelativeLayout;

  public final RelativeLayout userPhotoLayout;

  /**
   * Found under R.id.view by the subclasses and kept as a plain View.
   */
  public final View view;

  /**
   * Subclasses fill these parameters from a slot array in a different order, for example
   * horizontalMiddleLine from slot 7 and chartView from slot 19. Adding or reordering a parameter
   * means updating every subclass cast list to match.
   */
  protected MonitorAccountBinding(DataBindingComponent bindingComponent, View root,
      int localFieldCount, View horizontalMiddleLine, ReaderAccountChartView chartView,
      ImageButton cloudRefreshButton, CustomProfileMaskView profileMask, ImageButton dataLogButton,
      TextView dataText, TextView dateTextView, ImageView locationImage, RelativeLayout locationLayout,
      TextView locationText, ImageView photoImage, ImageView photoMaskImage,
      ImageButton resolutionButton, ImageView shadowImageDivider, ImageView batteryImageView,
      ImageView connectionStatusImageView, TextView connectionStatusTextView, TextView toolbarTitle,
      RelativeLayout topRelativeLayout, RelativeLayout userPhotoLayout, View view) {
    // The base class is set up with the component, root and observed-field count before any view
    // field is assigned.
    super(bindingComponent, root, localFieldCount);
    this.horizontalMiddleLine = horizontalMiddleLine;
    this.chartView = chartView;
    this.cloudRefreshButton = cloudRefreshButton;
    this.profileMask = profileMask;
    this.dataLogButton = dataLogButton;
    this.dataText = dataText;
    this.dateTextView = dateTextView;
    this.locationImage = locationImage;
    this.locationLayout = locationLayout;
    this.locationText = locationText;
    this.photoImage = photoImage;
    this.photoMaskImage = photoMaskImage;
    this.resolutionButton = resolutionButton;
    this.shadowImageDivider = shadowImageDivider;
    this.batteryImageView = batteryImageView;
    this.connectionStatusImageView = connectionStatusImageView;
    this.connectionStatusTextView = connectionStatusTextView;
    this.toolbarTitle = toolbarTitle;
    this.topRelativeLayout = topRelativeLayout;
    this.userPhotoLayout = userPhotoLayout;
    this.view = view;
  }
}
