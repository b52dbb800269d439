/*
 * Exercises RealmDataStore on a fresh Realm in each test: users, temperature readings, notes,
 * medicines and BBT rows are saved and read back through its queries. reading() builds a reading
 * with only ID, user, record time and session start set. ids() turns a result list into a
 * space-separated ID string, so both content and order are checked in one assertion. All times are
 * derived from DAY, so day boundaries can be tested with readings just before and after them.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;

import io.realm.Sort;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local database (REALM in app.md) through RealmDataStore, with Realm set up by MyApp (each
 * test's Application starts an empty database).
 */
@RunWith(RobolectricTestRunner.class)
public class RealmDataStoreTest {
    /**
     * Midnight at the start of the test day in the default time zone; the other times are hours or
     * minutes offset from it.
     */
    private static final DateTime DAY = new DateTime(2024, 3, 5, 0, 0);
    /**
     * The store is a singleton, so every test reaches the same instance over a fresh database.
     */
    private final RealmDataStore store = RealmDataStore.INSTANCE;

    private static RealmTemperatureData reading(String id, String user, DateTime time, Date session) {
        RealmTemperatureData data = new RealmTemperatureData();
        data.setId(id);
        data.setUserLoginName(user);
        data.setRecordTime(time.toDate());
        data.setSessionStartTime(session);
        return data;
    }

    private static String ids(List<RealmTemperatureData> readings) {
        StringBuilder ids = new StringBuilder();
        for (RealmTemperatureData data : readings) ids.append(data.getId()).append(' ');
        // For example, readings r8 and r10 give "r8 r10" with no trailing space.
        return ids.toString().trim();
    }

    @Test
    public void userIsUpdatedByLoginName() {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("anna");
        user.setScenarioMode("10sec");
        store.saveUser(user);
        RealmKiiUser loaded = store.getUserByLoginName("anna");
        loaded.setScenarioMode("60sec");
        // the loaded user is a copy until saved
        assertEquals("10sec", store.getUserByLoginName("anna").getScenarioMode());
        store.saveUser(loaded);
        // Saving the loaded user again replaces the stored one by login name instead of adding a
        // second.
        assertEquals(1, store.getAllUsers().size());
        assertEquals("60sec", store.getUserByLoginName("anna").getScenarioMode());
        // An unknown login gives null.
        assertNull(store.getUserByLoginName("bob"));
    }

    @Test
    public void readingsOfADayComeSortedByTime() {
        // Two of the first user's readings fall inside the day. The others belong to another user,
        // lie a minute before midnight, or lie a minute past the next midnight, so only r8 and r10
        // qualify.
        store.saveTemperatureDataList(Arrays.asList(reading("r10", "anna", DAY.withHourOfDay(10), null),
                reading("r8", "anna", DAY.withHourOfDay(8), null), reading("bob9", "bob", DAY.withHourOfDay(9), null),
                reading("eve", "anna", DAY.minusMinutes(1), null), reading("next", "anna", DAY.plusDays(1).plusMinutes(1), null)));
        // Any time within the day selects the whole day; 15:00 here gives r8 then r10, ascending.
        assertEquals("r8 r10", ids(store.getTemperatureDataOnDay("anna", DAY.withHourOfDay(15))));
        // With DESCENDING, the sorted variant returns the same two readings the other way round.
        assertEquals("r10 r8", ids(store.getTemperatureDataOnDaySorted("anna", DAY, Sort.DESCENDING)));
    }

    @Test
    public void readingIsUpdatedInPlaceAndFoundByIdOrExactTime() {
        store.saveTemperatureData(reading("r8", "anna", DAY.withHourOfDay(8), null));
        RealmTemperatureData data = store.getTemperatureDataById("r8");
        data.setTempInCentigrade(38.2);
        data.setHasNote(true);
        // The reading fetched by ID is changed and saved again; the day still holds one reading,
        // so the save updates that row in place.
        store.saveTemperatureData(data);
        List<RealmTemperatureData> day = store.getTemperatureDataOnDay("anna", DAY);
        assertEquals(1, day.size());
        assertEquals(38.2, day.get(0).getTempInCentigrade(), 0);
        // Asking at exactly 08:00 finds the reading and 09:00 finds nothing, so the lookup matches
        // the exact record time.
        assertTrue(store.getLatestTemperatureData("anna", DAY.withHourOfDay(8).toDate()).isHasNote());
        assertNull(store.getLatestTemperatureData("anna", DAY.withHourOfDay(9).toDate()));
        // An unknown ID gives null.
        assertNull(store.getTemperatureDataById("r9"));
    }

    @Test
    public void removingAUserDeletesItsProfileAndReadingsOnly() {
        RealmKiiUser user = new RealmKiiUser();
        user.setLoginName("anna");
        store.saveUser(user);
        store.saveTemperatureDataList(Arrays.asList(reading("a", "anna", DAY.withHourOfDay(8), null),
                reading("b", "bob", DAY.withHourOfDay(8), null)));
        // Both calls are needed: deleteUser removes the profile and deleteTemperatureData removes
        // the readings, while the other user's reading stays.
        store.deleteUser("anna");
        store.deleteTemperatureData("anna");
        assertTrue(store.getAllUsers().isEmpty());
        assertTrue(store.getTemperatureDataOnDay("anna", DAY).isEmpty());
        assertEquals("b", ids(store.getTemperatureDataOnDay("bob", DAY)));
    }

    @Test
    public void unuploadedReadingsComeNewestFirstAndInBatches() {
        // The session starts at 07:00. "old" belongs to a 05:00 session and "up" is marked as
        // already on the cloud, so neither is returned.
        Date session = DAY.withHourOfDay(7).toDate();
        RealmTemperatureData uploaded = reading("up", "anna", DAY.withHourOfDay(11), session);
        uploaded.setAlreadyOnCloud(true);
        store.saveTemperatureDataList(Arrays.asList(uploaded, reading("r8", "anna", DAY.withHourOfDay(8), session),
                reading("r10", "anna", DAY.withHourOfDay(10), session), reading("r9", "anna", DAY.withHourOfDay(9), session),
                reading("old", "anna", DAY.withHourOfDay(6), DAY.withHourOfDay(5).toDate())));
        // sessions started after the given time
        assertEquals("r10 r9 r8", ids(store.getUnuploadedTemperatureData("anna", DAY.withHourOfDay(6).toDate())));
        // one session, at most batchSize rows, newest first
        assertEquals("r10 r9", ids(store.getUnuploadedTemperatureBatch("anna", session, 2)));
        // With a batch size of 3, all three unuploaded readings of the session come back, still
        // newest first.
        assertEquals("r10 r9 r8", ids(store.getUnuploadedTemperatureBatch("anna", session, 3)));
    }

    @Test
    public void notesTakeTheNextIdAndAreFoundByTime() {
        Date time = DAY.withHourOfDay(8).toDate();
        // An empty store starts note IDs at 0. After notes 0, 1 and 2 are saved and note 2 is
        // deleted, the next ID is 2 again.
        assertEquals(0, store.nextNoteId());
        for (int i = 0; i < 3; i++) {
            RealmNoteData note = new RealmNoteData();
            note.setId(store.nextNoteId());
            // The first two notes are at 08:00 and the third at midnight, so 08:00 finds two
            // notes.
            note.setRecordTime(i < 2 ? time : DAY.toDate());
            store.saveNote(note);
        }
        assertEquals(2, store.getNotesOnDate(time).size());
        store.deleteNote(2);
        assertEquals(2, store.nextNoteId());
        // The midnight note had ID 2, so nothing is found at midnight once it is deleted.
        assertTrue(store.getNotesOnDate(DAY.toDate()).isEmpty());
    }

    @Test
    public void medicinesAreKeptByNameAndTakenPerUserAndTime() {
        RealmMedicineList medicine = new RealmMedicineList();
        medicine.setMedicineName("Aspirin");
        store.saveMedicine(medicine);
        // Saving the same medicine twice still leaves one entry.
        store.saveMedicine(medicine);
        assertEquals(1, store.getMedicineList().size());

        Date time = DAY.withHourOfDay(8).toDate();
        RealmUserMedicineList taken = new RealmUserMedicineList();
        taken.setId(store.nextUserMedicineId());
        taken.setRecordTime(time);
        taken.setUserName("anna");
        taken.setMedicineId("Aspirin");
        store.saveUserMedicine(taken);
        assertEquals(1, store.nextUserMedicineId());
        assertTrue(store.hasMedicineTaken(time, "anna", "Aspirin"));
        assertFalse(store.hasMedicineTaken(time, "bob", "Aspirin"));
        assertEquals(1, store.getUserMedicineList(time, "anna").size());
        // Deleting ID 0 under a different user name leaves the first user's record, so both the ID
        // and the user must match.
        store.deleteUserMedicine(0, "bob");
        assertEquals(1, store.getUserMedicineList(time, "anna").size());
        store.deleteUserMedicine(0, "anna");
        assertFalse(store.hasMedicineTaken(time, "anna", "Aspirin"));
    }

    @Test
    public void bbtRowsOfASettingTimeComeLatestDateFirst() {
        store.saveBbtData(new RealmBbtData.Builder("2024-03-04", "anna", "05:00:00").date(DAY.minusDays(1).toDate()).build());
        store.saveBbtData(new RealmBbtData.Builder("2024-03-05", "anna", "05:00:00").tempInCentigrade(36.4).date(DAY.toDate()).build());
        store.saveBbtData(new RealmBbtData.Builder("2024-03-05", "anna", "06:00:00").date(DAY.toDate()).build());
        // same user, day and setting time: the row is replaced
        store.saveBbtData(new RealmBbtData.Builder("2024-03-05", "anna", "05:00:00").tempInCentigrade(36.6).date(DAY.toDate()).build());
        // Rows of the 05:00 setting time for the user: the replaced row of the test day and the
        // row of the day before. The 06:00 row is excluded, and the latest date comes first.
        List<RealmBbtData> rows = store.getBbtData("anna", "05:00:00");
        assertEquals(2, rows.size());
        assertEquals("2024-03-05", rows.get(0).getDateId());
        // The ID lookup by user, date and setting time returns the replacing row's 36.6.
        assertEquals(36.6, store.getBbtDataById("anna", "2024-03-05", "05:00:00").getTempInCentigrade(), 0);
    }
}
