/*
 * Resolves Android data-binding requests for this app's layouts to generated binding classes. A
 * layout resource id is first turned into a small internal code, and then the root view's tag
 * string selects which configuration variant's binding to build. The reverse table in
 * InnerLayoutIdLookup maps the same tag strings back to layout ids, so the switch in getDataBinder
 * and that table must list the same tags. The base-adapters library mapper is reported as a
 * dependency so the framework consults it as well.
 */
package com.ixmeria.temppal;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.ixmeria.temppal.binding.CloudBindingAltImpl;
import com.ixmeria.temppal.binding.MonitorAccountAltBindingImpl;
import com.ixmeria.temppal.binding.MonitorAccountBindingImpl;
import com.ixmeria.temppal.binding.MonitorInvitationBindingImpl;
import com.ixmeria.temppal.binding.HistoryDataBindingImpl;
import com.ixmeria.temppal.binding.HistoryBindingImpl;
import com.ixmeria.temppal.binding.CloudInvitationBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Codes start at 1 because SparseIntArray.get returns 0 for an unknown key, and getDataBinder
   * treats 0 as "not one of ours".
   */
  private static final int LAYOUT_ACTIVITYCLOUDMONITOR = 1;

  private static final int LAYOUT_ACTIVITYMONITORACCOUNT = 2;

  private static final int LAYOUT_ACTIVITYMONITORCHECK = 3;

  private static final int LAYOUT_ACTIVITYMONITORHISTORY = 4;

  private static final int LAYOUT_ITEMCLOUDINVITATION = 5;

  /**
   * Populated once in the static block from generated R.layout ids; there are five entries, one
   * per code.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ixmeria.temppal.R.layout.activity_cloud_monitor, LAYOUT_ACTIVITYCLOUDMONITOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ixmeria.temppal.R.layout.activity_monitor_account, LAYOUT_ACTIVITYMONITORACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ixmeria.temppal.R.layout.activity_monitor_check, LAYOUT_ACTIVITYMONITORCHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ixmeria.temppal.R.layout.activity_monitor_history, LAYOUT_ACTIVITYMONITORHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ixmeria.temppal.R.layout.item_cloud_invitation, LAYOUT_ITEMCLOUDINVITATION);
  }

  /**
   * Returns null for layout ids not in the lookup table. For known ids, it throws if the view has
   * no tag or if the tag matches none of that layout's variants.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag names the resource folder and layout the view was inflated from, which is what
      // tells the default and sw400dp-port variants apart.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCLOUDMONITOR: {
          // Tags are compared with equals against literals, so a variant tag must match character
          // for character.
          if ("layout-sw400dp-port/activity_cloud_monitor_0".equals(tag)) {
            return new CloudBindingAltImpl(component, view);
          }
          if ("layout/activity_cloud_monitor_0".equals(tag)) {
            return new com.ixmeria.temppal.binding.CloudBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_cloud_monitor is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMONITORACCOUNT: {
          if ("layout-sw400dp-port/activity_monitor_account_0".equals(tag)) {
            return new MonitorAccountAltBindingImpl(component, view);
          }
          if ("layout/activity_monitor_account_0".equals(tag)) {
            return new MonitorAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_monitor_account is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMONITORCHECK: {
          if ("layout/activity_monitor_check_0".equals(tag)) {
            return new MonitorInvitationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_monitor_check is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMONITORHISTORY: {
          // Here the default-folder tag maps to HistoryDataBindingImpl and the sw400dp-port tag to
          // HistoryBindingImpl; the pairing is set only by these string checks.
          if ("layout/activity_monitor_history_0".equals(tag)) {
            return new HistoryDataBindingImpl(component, view);
          }
          if ("layout-sw400dp-port/activity_monitor_history_0".equals(tag)) {
            return new HistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_monitor_history is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCLOUDINVITATION: {
          if ("layout/item_cloud_invitation_0".equals(tag)) {
            return new CloudInvitationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_cloud_invitation is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Never builds a binding. It returns null for a null or empty array and in every other case,
   * except that it throws when a known layout's first view has no tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a view tag to its layout resource id, returning 0 for a null or unknown
   * tag; both sw400dp-port and default tags map to the same layout id.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Only id 0 is registered, as "_all"; SparseArray.get returns null for any other id.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * A new instance of the library's base-adapters mapper is created on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Binding-id names; capacity 2 but only one entry is stored.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Keys must be the exact tag strings the switch in getDataBinder tests; a tag added there but
   * not here makes getLayoutId return 0 for it.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout-sw400dp-port/activity_cloud_monitor_0", com.ixmeria.temppal.R.layout.activity_cloud_monitor);
      sKeys.put("layout/activity_cloud_monitor_0", com.ixmeria.temppal.R.layout.activity_cloud_monitor);
      sKeys.put("layout-sw400dp-port/activity_monitor_account_0", com.ixmeria.temppal.R.layout.activity_monitor_account);
      sKeys.put("layout/activity_monitor_account_0", com.ixmeria.temppal.R.layout.activity_monitor_account);
      sKeys.put("layout/activity_monitor_check_0", com.ixmeria.temppal.R.layout.activity_monitor_check);
      sKeys.put("layout/activity_monitor_history_0", com.ixmeria.temppal.R.layout.activity_monitor_history);
      sKeys.put("layout-sw400dp-port/activity_monitor_history_0", com.ixmeria.temppal.R.layout.activity_monitor_history);
      sKeys.put("layout/item_cloud_invitation_0", com.ixmeria.temppal.R.layout.item_cloud_invitation);
    }
  }
}
