package com.ixmeria.temppal.a1_reader_account_dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.thermometer.Thermometer;
import com.ixmeria.temppal.view.TemperatureView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderAccountDashboardActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void explore() throws Exception {
        long s0 = System.currentTimeMillis();
        RealmKiiUser u = new RealmKiiUser();
        u.setLoginName("u1");
        u.setDisplayName("User One");
        RealmDataStore.INSTANCE.saveUser(u);
        Thermometer t1 = Thermometer.install("AA:BB:CC:DD:EE:01", "Temp Pal 01", -60);
        Thermometer t2 = Thermometer.install("AA:BB:CC:DD:EE:02", "Temp Pal 02", -50);
        System.out.println("installed " + (System.currentTimeMillis() - s0));
        ActivityController<ReaderAccountDashboardActivity> dash = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup();
        System.out.println("d " + (System.currentTimeMillis() - s0));
        RecyclerView list = dash.get().findViewById(R.id.list_view);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).findViewById(R.id.bluetooth_image).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("e " + (System.currentTimeMillis() - s0));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_second_selection_button).performClick();
        Intent next = shadowOf(dash.get()).getNextStartedActivityForResult().intent;
        ActivityController<BluetoothSelectManuallyActivity> manual = Robolectric.buildActivity(BluetoothSelectManuallyActivity.class, next).setup();
        System.out.println("f " + (System.currentTimeMillis() - s0));
        ListView devices = manual.get().findViewById(R.id.device_list_view);
        System.out.println("devices " + devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        long t0 = System.currentTimeMillis();
        Backends.waitFor(() -> manual.get().isFinishing());
        System.out.println("finished after " + (System.currentTimeMillis() - t0));
        shadowOf(dash.get()).receiveResult(next, shadowOf(manual.get()).getResultCode(), shadowOf(manual.get()).getResultIntent());
        Backends.waitFor(() -> t2.notifySample() || t1.notifySample());
        System.out.println("notify after " + (System.currentTimeMillis() - t0) + " t1 " + t1.isConnected() + " t2 " + t2.isConnected());
        System.out.println("a " + (System.currentTimeMillis() - s0));
        t2.setTemperature(37.2);
        t1.setTemperature(37.2);
        for (int i = 0; i < 10; i++) { t2.notifySample(); t1.notifySample(); }
        Backends.waitFor(() -> true);
        list.measure(1000, 1000); list.layout(0,0,1000,1000);
        TemperatureView tv = list.getChildAt(0).findViewById(R.id.temp_view);
        System.out.println("temp " + tv.getTemp() + " saved " + RealmDataStore.INSTANCE.getUnuploadedTemperatureData("u1", new java.util.Date(0)).size());
        System.out.println("b " + (System.currentTimeMillis() - s0));
        manual.destroy();
        System.out.println("c " + (System.currentTimeMillis() - s0));
        dash.pause().stop().destroy();
        System.out.println("end " + (System.currentTimeMillis() - s0));
    }
}
