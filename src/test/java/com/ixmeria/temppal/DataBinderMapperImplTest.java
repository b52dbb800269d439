/*
 * Checks that data binding chooses the generated binding class by device configuration. The same
 * layout ids inflate to one set of classes by default and to another set under a tall portrait
 * configuration. Each layout is inflated through a themed inflater and its exact runtime class is
 * compared with the expected one. The binding's view fields are then checked to be the very view
 * objects that findViewById finds in the inflated tree.
 */
package com.ixmeria.temppal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.ixmeria.temppal.binding.CloudBinding;
import com.ixmeria.temppal.binding.CloudBindingAltImpl;
import com.ixmeria.temppal.binding.CloudBindingImpl;
import com.ixmeria.temppal.binding.CloudInvitationBinding;
import com.ixmeria.temppal.binding.CloudInvitationBindingImpl;
import com.ixmeria.temppal.binding.HistoryBindingImpl;
import com.ixmeria.temppal.binding.HistoryDataBinding;
import com.ixmeria.temppal.binding.HistoryDataBindingImpl;
import com.ixmeria.temppal.binding.MonitorAccountAltBindingImpl;
import com.ixmeria.temppal.binding.MonitorAccountBinding;
import com.ixmeria.temppal.binding.MonitorAccountBindingImpl;
import com.ixmeria.temppal.binding.MonitorInvitationBinding;
import com.ixmeria.temppal.binding.MonitorInvitationBindingImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DataBindingUtil inflates each data-bound layout to the binding of its layout variant. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    private static ViewDataBinding inflate(int layout, Class<?> expected) {
        // Wrapping the application in AppTheme lets the layouts resolve the app's theme attributes
        // while inflating.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // A null parent with attach false inflates a detached root.
        ViewDataBinding binding = DataBindingUtil.inflate(inflater, layout, null, false);
        // Comparing getClass, not instanceof, makes the other variant's class or any subclass
        // fail.
        assertEquals(expected, binding.getClass());
        return binding;
    }

    /** Both variants: the check screen and the invitation row, and the views each binding names. */
    private static void checkViews(Class<?> cloud, Class<?> account, Class<?> history) {
        // assertSame needs the identical instance, so a field bound to another view fails even if
        // that view looks the same.
        CloudBinding monitor = (CloudBinding) inflate(R.layout.activity_cloud_monitor, cloud);
        assertSame(monitor.getRoot().findViewById(R.id.cloud_recycler_view), monitor.recyclerView);
        MonitorAccountBinding chart = (MonitorAccountBinding) inflate(R.layout.activity_monitor_account, account);
        assertSame(chart.getRoot().findViewById(R.id.monitor_account_chart), chart.chartView);
        assertSame(chart.getRoot().findViewById(R.id.monitor_account_toolbar_connection_status_textView), chart.connectionStatusTextView);
        HistoryDataBinding list = (HistoryDataBinding) inflate(R.layout.activity_monitor_history, history);
        assertSame(list.getRoot().findViewById(R.id.history_data_recyclerview), list.recyclerView);
        // The check screen and the invitation row expect the same classes under both
        // configurations.
        MonitorInvitationBinding check = (MonitorInvitationBinding) inflate(R.layout.activity_monitor_check, MonitorInvitationBindingImpl.class);
        assertSame(check.getRoot().findViewById(R.id.monitor_invitation_recyclerView), check.recyclerView);
        CloudInvitationBinding row = (CloudInvitationBinding) inflate(R.layout.item_cloud_invitation, CloudInvitationBindingImpl.class);
        assertSame(row.getRoot().findViewById(R.id.cloud_invitation_name), row.nameText);
    }

    @Test
    public void layoutsBindToTheirBindings() {
        checkViews(CloudBindingImpl.class, MonitorAccountBindingImpl.class, HistoryDataBindingImpl.class);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-port")
    public void tallPhoneLayoutsBindToTheirAltBindings() {
        checkViews(CloudBindingAltImpl.class, MonitorAccountAltBindingImpl.class, HistoryBindingImpl.class);
    }
}
