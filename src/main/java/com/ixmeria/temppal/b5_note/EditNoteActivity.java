/*
 * Shows one user's notes and medicines for a date in a single list and lets the user add or edit
 * them. onResume rebuilds the shared items list each time the screen returns: a formatted date
 * header, an add-note row, the notes, a medicine header, an add-medicine row and the user's
 * medicines, all rendered by EditNoteAdapter. The edit and done buttons swap visibility and toggle
 * the adapter's edit mode. A medicine name returned with RESULT_OK for request code 0 is saved as
 * a user medicine for the date, unless it was already taken, and flags the latest temperature
 * reading as having a note.
 */
package com.ixmeria.temppal.b5_note;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;
import com.ixmeria.temppal.service.RealmDataStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditNoteActivity extends BaseActivity {


    private Button editButton;
    private Button doneButton;

    /**
     * The notes and user medicines for the date, reloaded on every resume.
     */
    private List<RealmNoteData> noteList = new ArrayList<>();
    private List<RealmUserMedicineList> medicineList = new ArrayList<>();
    private Calendar calendar;
    private EditNoteAdapter noteAdapter;
    private Date date;
    private String userLoginName;
    /**
     * Shared with noteAdapter and rebuilt in place in onResume. Strings are headers, and
     * AddNoteItem entries carry an icon, a label and an activity class.
     */
    private ArrayList<Object> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        calendar = Calendar.getInstance();
        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        date = (Date) getIntent().getSerializableExtra("INTENT_ENTRY_DATE");
        // The calendar keeps the passed date; its time, formatted to the second, becomes the
        // list's top header.
        calendar.setTime(date);//set the time based on the date info passed here
        // These loads are repeated in onResume, which also builds items from them.
        noteList.addAll(RealmDataStore.INSTANCE.getNotesOnDate(date));
        medicineList.addAll(RealmDataStore.INSTANCE.getUserMedicineList(date, userLoginName));
        editButton = (Button) findViewById(R.id.edit_note_editButton);
        doneButton = (Button) findViewById(R.id.edit_note_doneButton);

        // Besides the shared items list, the adapter also gets the date and user name.
        noteAdapter = new EditNoteAdapter(this, items, date, userLoginName);
        RecyclerView listView = (RecyclerView) findViewById(R.id.edit_note_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(noteAdapter);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                noteAdapter.enterEditMode();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                noteAdapter.exitEditMode();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any edit mode left from before is reset whenever the screen comes back, and both buttons
        // return to their initial state.
        doneButton.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        noteAdapter.exitEditMode();
        noteList.clear();
        noteList.addAll(RealmDataStore.INSTANCE.getNotesOnDate(date));
        medicineList.clear();
        medicineList.addAll(RealmDataStore.INSTANCE.getUserMedicineList(date, userLoginName));
        // The order of these additions sets the row order: date header, add-note row, notes,
        // medicine header, add-medicine row, then medicines.
        items.clear();
        items.add((DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd HH:mm:ss",
                calendar.getTime())));
        items.add(new EditNoteAdapter.AddNoteItem(R.drawable.icnote_note_gray,
                getString(R.string.EDIT_NOTE_ADD_NOTE),
                AddNoteActivity.class));
        items.addAll(noteList);
        items.add(getString(R.string.EDIT_NOTE_MEDICINE_NOTE));
        items.add(new EditNoteAdapter.AddNoteItem(R.drawable.ic_mediceinadd_gray,
                getString(R.string.EDIT_NOTE_ADD_MEDICINE),
                AddMedicineActivity.class));
        items.addAll(medicineList);
        noteAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled here, and the name is read from the INTENT_MEDICINE_NAME
        // extra that AddMedicineActivity returns.
        if (resultCode == RESULT_OK){
            if (requestCode == 0){
                String medicineName = data.getStringExtra("INTENT_MEDICINE_NAME");

                // A medicine already recorded as taken on this date by this user is not added
                // twice.
                if (RealmDataStore.INSTANCE
                        .hasMedicineTaken(date, userLoginName, medicineName)) {
                    return;
                }

                RealmUserMedicineList medicineList = createUserMedicine(userLoginName, medicineName);
                // The list is not refreshed here; onResume, which follows onActivityResult,
                // reloads the medicines and rebuilds items.
                RealmDataStore.INSTANCE.saveUserMedicine(medicineList);

                RealmTemperatureData latestTemperatureData = RealmDataStore.INSTANCE
                        .getLatestTemperatureData(userLoginName, date);
                if (latestTemperatureData != null) {
                    latestTemperatureData.setHasNote(true);
                    RealmDataStore.INSTANCE.saveTemperatureData(latestTemperatureData);
                }else{
                    System.out.println(">>>>>>>Error: 找不到該筆溫度資料 卻能新增note");
                }

            }
        }
    }

    /**
     * builds a user medicine record for the current date
     */
    private RealmUserMedicineList createUserMedicine(String userName, String medicineName) {
        RealmUserMedicineList userMedicine = new RealmUserMedicineList();
        // The id comes from the store's next user medicine id; the medicine name is stored in the
        // medicine id field.
        userMedicine.setId(RealmDataStore.INSTANCE.nextUserMedicineId());
        userMedicine.setRecordTime(date);
        userMedicine.setMedicineId(medicineName);
        userMedicine.setUserName(userName);
        return userMedicine;
    }


}
