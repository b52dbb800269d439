/*
 * Compound view that shows the notes for the temperature record linked to a BBT entry as a
 * horizontal row of icons, with a text area for the content of a tapped note. bindNotes looks the
 * record up in RealmDataStore and collects the notes for its record time. It also adds one
 * display-only note for each medicine in the user's list at that time, then hides the whole view
 * when nothing was found. The add button hands the record from the last lookup to the listener.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.NoteIconAdapter;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;

import java.util.ArrayList;
import java.util.List;

public class BbtEditNoteView extends LinearLayout {

    public interface AddNoteListener {
        void onAddNote(RealmTemperatureData selectedTemperatureData);
    }

    // == < Views > ==
    private TextView noteTextView;
    private NoteIconAdapter noteAdapter;
    // == </ Views > ==

    // == < Data > ==
    private RealmTemperatureData selectedTemperatureData;
    /**
     * The same list instance is handed to the adapter, so bindNotes refills it in place and then
     * notifies the adapter.
     */
    private List<RealmNoteData> notes = new ArrayList<>();
    // == </ Data > ==

    private AddNoteListener listener;

    public BbtEditNoteView(Context context) {
        super(context);
        init(context);
    }

    public BbtEditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BbtEditNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_bbt_edit_note_pop_up, this, true);

        noteTextView = (TextView) findViewById(R.id.bbt_note_text_view);

        ImageButton addNoteButton = (ImageButton) findViewById(R.id.bbt_add_note_button);
        RecyclerView noteRecycleView = (RecyclerView) findViewById(R.id.bbt_note_recycle_view);

        noteAdapter = new NoteIconAdapter(context, notes);
        noteRecycleView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        noteRecycleView.setAdapter(noteAdapter);

        noteAdapter.setNoteIconListener(new NoteIconAdapter.OnNoteIconClickListener() {
            @Override
            public void onNoteIconClick(RealmNoteData note) {
                // Tapping an icon only shows that note's content and does not change the stored
                // record.
                noteTextView.setText(note.getNoteContent());
            }
        });

        addNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // bindNotes reassigns the record only when the entry has a uuid, so this passes
                // the last record looked up, or null before any lookup.
                listener.onAddNote(selectedTemperatureData);
            }
        });
    }

    public void bindNotes(RealmBbtData bbtData, String languageCode, int drawableId){

        String temperatureDataUuid = bbtData.getTemperatureDataUuid();

        // Cleared first so that a rebind finding no uuid or no record leaves the list empty and
        // hides the view.
        notes.clear();

        if(temperatureDataUuid != null){

            selectedTemperatureData = RealmDataStore.INSTANCE.getTemperatureDataById(temperatureDataUuid);

            if(selectedTemperatureData != null) {

                // == get notes ==
                notes.addAll(RealmDataStore.INSTANCE
                        .getNotesOnDate(selectedTemperatureData.getRecordTime()));

                // == get medicine names ==
                for(RealmUserMedicineList medicine : RealmDataStore.INSTANCE
                        .getUserMedicineList(selectedTemperatureData.getRecordTime(), languageCode)){

                    // == create temp realm note object ==
                    RealmNoteData newTempNote = new RealmNoteData();

                    // == assign temporary values ==
                    newTempNote.setRecordTime(selectedTemperatureData.getRecordTime());
                    // Medicine entries become unsaved RealmNoteData objects used only for display:
                    // the content is the medicine id, the icon tag is "medicine", and the image is
                    // the drawable the caller passed in.
                    newTempNote.setNoteContent(medicine.getMedicineId());
                    newTempNote.setNoteIcon("medicine");
                    newTempNote.setDrawableImageId(drawableId);

                    notes.add(newTempNote);
                }
            }
        }

        // The view is hidden entirely when there are neither notes nor medicines.
        setVisibility(notes.isEmpty() ? GONE : VISIBLE);

        noteAdapter.notifyDataSetChanged();
        // Resets the adapter's selection after the list contents are replaced.
        noteAdapter.clearSelection();
    }

    public void setListener(AddNoteListener listener) {
        this.listener = listener;
    }
}
