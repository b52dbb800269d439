/*
 * One Robolectric test stores a cloud user with a profile picture and a reading from today, then
 * removes the user with the card's remove button in edit mode. It checks that the adapter empties
 * at once and waits for the Realm record to go. After that, the picture and readings are gone and
 * the cloud reports the user as logged out. A message on the user's contact_ topic no longer
 * reaches the reader.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.CloudUser;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;

/** Removing a user from this reader with the card's remove button in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class RemoveUserTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    @Test
    public void removeButtonLogsTheUserOutOfThisReader() throws Exception {
        final CloudUser amy = CloudUser.here("Amy");
        // The reader id is read before the removal, for the later topic check.
        String readerId = new AppPreferences(RuntimeEnvironment.getApplication()).getReaderUserId();
        File profile = new File(RuntimeEnvironment.getApplication().getFilesDir(), amy.login + "_profile.jpg");
        // createNewFile returns false if the file already exists, so this assertion shows the file
        // was made here and its later absence is due to the removal.
        assertTrue(profile.createNewFile());
        RealmTemperatureData reading = new RealmTemperatureData();
        reading.setId(amy.login + "-1");
        reading.setUserLoginName(amy.login);
        // The record time is now, so getTemperatureDataOnDay for today would find this reading if
        // it had not been removed.
        reading.setRecordTime(new Date());
        RealmDataStore.INSTANCE.saveTemperatureData(reading);

        ActivityController<ReaderAccountDashboardActivity> dashboard = Robolectric.buildActivity(ReaderAccountDashboardActivity.class).setup().visible();
        dashboard.get().findViewById(R.id.edit_button).performClick();
        // Edit mode shows the remove button, and idling lays out the rows so the first card can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dashboard.get().findViewById(R.id.list_view);
        list.getChildAt(0).findViewById(R.id.remove_imageButton).performClick();
        // The adapter empties right after the tap, while the Realm removal happens asynchronously
        // and is awaited on the next line.
        assertEquals(0, list.getAdapter().getItemCount());
        Backends.waitFor(() -> RealmDataStore.INSTANCE.getUserByLoginName(amy.login) == null);

        assertFalse(profile.exists());
        assertTrue(RealmDataStore.INSTANCE.getTemperatureDataOnDay(amy.login, DateTime.now()).isEmpty());
        // toBlocking().single() waits for the one status value; false means the cloud treats the
        // user as logged out.
        assertFalse(KiiRepository.INSTANCE.fetchLoginStatus(amy.user).toBlocking().single());
        // the reader no longer hears the user's contact_ topic
        Backends.cloud.takeMessages(readerId);
        // The earlier drain cleared any old messages, so an empty result after this send shows
        // that the reader no longer subscribes to the topic.
        KiiRepository.INSTANCE.sendTopicMessage(amy.user, "contact_" + amy.login, "hello").toBlocking().single();
        assertTrue(Backends.cloud.takeMessages(readerId).isEmpty());
        dashboard.pause().stop().destroy();
    }
}
