/*
 * Shows a pop-up for one temperature record: init inflates the layout and wires a horizontal icon
 * list and two buttons. showRecord fills the shared notes list with the stored notes for the
 * record's time, followed by one built note per medicine taken at that time. Tapping an icon puts
 * that note's text in the text view. The edit and hide buttons only forward to the
 * NoteActionListener, so setListener has to be called before either button is pressed.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.NoteIconAdapter;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;

import java.util.ArrayList;
import java.util.List;

public class ReaderAccountEditNoteView extends LinearLayout {
    private RealmTemperatureData temperatureRecord;

    /**
     * The same list object goes to the adapter in init and is refilled in place by showRecord,
     * never reassigned.
     */
    private List<RealmNoteData> notes = new ArrayList<>();
    private NoteIconAdapter noteAdapter;

    private TextView noteTextView;

    public interface NoteActionListener {
        void onEditClicked(RealmTemperatureData temperatureRecord);
        void onHideClicked();
    }

    private NoteActionListener listener;


    public ReaderAccountEditNoteView(Context context) {
        super(context);
        init(context);
    }

    public ReaderAccountEditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderAccountEditNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; inflating with attachToRoot true makes the layout's views
     * children of this view, so the findViewById calls below find them.
     */
    protected void init(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_edit_note_pop_up, this, true);

        noteTextView = (TextView)this.findViewById(R.id.note_text_view);
        Button editNoteButton = (Button) this.findViewById(R.id.edit_note_button);
        Button hideNoteButton = (Button) this.findViewById(R.id.hide_note_button);

        RecyclerView noteRecyclerView = (RecyclerView) this.findViewById(R.id.note_recycle_view);
        noteAdapter = new NoteIconAdapter(context, notes);
        noteRecyclerView.setLayoutManager( new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) );
        noteRecyclerView.setAdapter(noteAdapter);
        noteAdapter.setNoteIconListener(new NoteIconAdapter.OnNoteIconClickListener() {
            @Override
            public void onNoteIconClick(RealmNoteData note) {
                // The shown text stays until another icon is tapped or showRecord resets it to
                // empty.
                noteTextView.setText(note.getNoteContent());
            }
        });

        editNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the record from the latest showRecord call, or null if it has not been
                // called yet.
                listener.onEditClicked(temperatureRecord);
            }
        });

        hideNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHideClicked();
            }
        });
    }

    public void showRecord(RealmTemperatureData temperatureRecord, String userId, int medicineIconId) {
        this.temperatureRecord = temperatureRecord;

        // Clearing first drops icons left over from a previously shown record.
        notes.clear();
        notes.addAll(RealmDataStore.INSTANCE.getNotesOnDate(temperatureRecord.getRecordTime()));
        // Medicines taken at this time are shown as extra notes
        List<RealmUserMedicineList> medicineList = RealmDataStore.INSTANCE.getUserMedicineList(temperatureRecord.getRecordTime(), userId);
        for (RealmUserMedicineList medicine : medicineList) {
            // Built in memory only; this method stores nothing. Each note carries the medicine id
            // as its text, the caller's icon id and the icon tag medicine, so two stored notes and
            // three medicines give five icons with the medicines last.
            RealmNoteData note = new RealmNoteData();
            note.setRecordTime(temperatureRecord.getRecordTime());
            note.setNoteContent(medicine.getMedicineId());
            note.setDrawableImageId(medicineIconId);
            note.setNoteIcon("medicine");
            notes.add(note);
        }

        // Runs after the whole rebuild, so the adapter redraws once from the refilled list.
        noteAdapter.notifyDataSetChanged();
        noteAdapter.clearSelection();

        noteTextView.setText("");


        // Nothing here hides the view again; the hide button only calls the listener.
        setVisibility(VISIBLE);
    }

    public void setListener(NoteActionListener listener) {
        this.listener = listener;
    }
}
