/*
 * Creates a note for the date passed in the intent: the user picks an icon from a five-column
 * grid, types text and saves. Picking an icon stores its name and updates the preview image and
 * label through resource names built from that name. Saving builds a RealmNoteData in buildNote,
 * stores it and closes the screen. Building a note also flags the user's latest temperature
 * reading for that date as having a note.
 */
package com.ixmeria.temppal.b5_note;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.RealmDataStore;

import java.util.Date;

public class AddNoteActivity extends BaseActivity {

    private NoteIconAdapter iconAdapter;
    private RecyclerView iconRecyclerView;
    private ImageView iconImage;
    private TextView iconNameText;
    private EditText noteEditText;
    private Button saveButton;
    private String selectedIconName;
    private Date date;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        // The date and user name come from the launching intent and are used by buildNote.
        date = (Date) getIntent().getSerializableExtra("INTENT_ADD_NOTE_DATE");
        userName = (String) getIntent().getSerializableExtra("INTENT_USER_LOGIN_NAME_KEY");
        iconImage = (ImageView) findViewById(R.id.add_note_icon_image);
        iconNameText = (TextView) findViewById(R.id.add_note_icon_name);
        iconRecyclerView = (RecyclerView) findViewById(R.id.add_note_recyclerView);
        saveButton = (Button) findViewById(R.id.add_note_save_button);
        noteEditText = (EditText) findViewById(R.id.add_note_editText);
        // This default label, the first icon's, stays until an icon is chosen.
        iconNameText.setText(getResources().getString(R.string.ADD_NOTE_NOTE));
        // Element 0 of note_icon_name_value is the default, so saving without picking an icon
        // still gives a valid icon name.
        selectedIconName = getResources().getStringArray(R.array.note_icon_name_value)[0];

        iconAdapter = new NoteIconAdapter(this);

        NoteIconAdapter.OnIconSelectedListener onIconSelectedListener = new
                NoteIconAdapter.OnIconSelectedListener() {
                    @Override
                    public void onIconSelected(String iconName) {
                        AddNoteActivity.this.selectedIconName = iconName;
                        // Resources are found by name: icon name "x" maps to drawable icnote_x_red
                        // and string EDIT_NOTE_ICON_X. getIdentifier returns 0 when no such
                        // resource exists.
                        int resID = getResources().getIdentifier("icnote_" + iconName + "_red",
                                "drawable", getPackageName());
                        int stringID = getResources().getIdentifier("EDIT_NOTE_ICON_" + iconName.toUpperCase(),
                                "string", getPackageName());
                        iconNameText.setText(getString(stringID));
                        iconImage.setImageResource(resID);
                    }
                };
        iconAdapter.setIconSelectedListener(onIconSelectedListener);
        // Five icons per grid row.
        iconRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        iconRecyclerView.setAdapter(iconAdapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note and the temperature flag are both written before the screen finishes;
                // no result is returned to the caller.
                RealmDataStore.INSTANCE.saveNote(buildNote());
                AddNoteActivity.this.finish();
            }
        });
    }

    /**
     * If no icon was picked, the note stores the first icon, the one the screen shows.
     */
    private RealmNoteData buildNote() {
        RealmNoteData noteData = new RealmNoteData();
        // The stored drawable id is looked up the same way as the preview image, from the selected
        // icon name.
        int resID = getResources().getIdentifier("icnote_" + selectedIconName + "_red",
                "drawable", getPackageName());
        noteData.setNoteContent(noteEditText.getText().toString());
        noteData.setRecordTime(date);
        noteData.setNoteIcon(selectedIconName);
        noteData.setDrawableImageId(resID);
        // The id comes from the store's next note id.
        noteData.setId(RealmDataStore.INSTANCE.nextNoteId());
        RealmTemperatureData latestTemperatureData = RealmDataStore.INSTANCE
                .getLatestTemperatureData(userName, date);

        // Without a reading for this user and date, the note is still saved; only the flag is
        // skipped, and an error line is printed.
        if (latestTemperatureData != null) {
            latestTemperatureData.setHasNote(true);
            RealmDataStore.INSTANCE.saveTemperatureData(latestTemperatureData);
        }else{
            System.out.println(">>>>>>>Error: 找不到該筆溫度資料 卻能新增note");
        }
        return noteData;
    }
}
