/*
 * Covers notes and medicines attached to a reading. The first test taps a reading's chart marker,
 * adds a note and a medicine through their own screens, and checks the editor list, the stored
 * note flag and the marker's panel on the chart. The other two tests drive the add-medicine screen
 * alone: a medicine found by search, and a name starting with a sign that is still picked from its
 * row. Screens are built one at a time from the intent the previous one started, and results are
 * fed back through receiveResult. Reading, user and chart helpers come from the reader account
 * test.
 */
package com.ixmeria.temppal.b5_note;

import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.TODAY;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.chart;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.open;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.reading;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.tap;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.text;
import static com.ixmeria.temppal.b1_reader_account.ReaderAccountActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.ReaderAccountActivity;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.RealmDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A note and a medicine added to a reading, listed in the note editor and shown by the
 * reading's marker on the chart; a medicine found by the add-medicine search.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /**
     * Measures and lays out the list at a fixed 1000 by 2000 so it binds view holders. Without a
     * layout, findViewHolderForAdapterPosition returns null. The position asked for must therefore
     * fit on screen at that size.
     */
    private static View row(Activity activity, int list, int position) {
        RecyclerView view = (RecyclerView) activity.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the resource id the image's drawable was created from, read through its shadow, so
     * icons can be compared as plain drawable ids.
     */
    private static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks up a drawable id by name at runtime; getIdentifier returns 0 when no drawable has that
     * name.
     */
    private static int drawable(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void aNoteAndAMedicineAreAddedToAReadingAndShown() {
        user("anna");
        RealmTemperatureData reading = reading("anna", TODAY.plusMinutes(1), 37.5);
        ActivityController<ReaderAccountActivity> reader = open("anna");
        // a reading without notes goes straight to the note editor
        tap(chart(reader.get()), "markerBounds");
        ActivityController<EditNoteActivity> editor = Robolectric.buildActivity(EditNoteActivity.class,
                shadowOf(reader.get()).getNextStartedActivity()).setup();

        // Row 1 of the editor list holds the add-note entry. Later the add-medicine entry is taken
        // from row 4, and after both adds the note sits at row 2 and the medicine at row 5.
        row(editor.get(), R.id.edit_note_recyclerView, 1).findViewById(R.id.add_note_layout).performClick();
        ActivityController<AddNoteActivity> addNote = Robolectric.buildActivity(AddNoteActivity.class,
                shadowOf(editor.get()).getNextStartedActivity()).setup();
        // saved without tapping an icon: the note takes the first icon, whose name the screen shows
        assertEquals("Note", text(addNote.get(), R.id.add_note_icon_name));
        ((EditText) addNote.get().findViewById(R.id.add_note_editText)).setText("warm bath");
        addNote.get().findViewById(R.id.add_note_save_button).performClick();
        // Saving the note finishes the add-note screen; nothing is handed back as a result.
        assertTrue(addNote.get().isFinishing());
        // Pausing and resuming makes the editor reload its list so the saved note appears.
        editor.pause().resume();

        row(editor.get(), R.id.edit_note_recyclerView, 4).findViewById(R.id.add_note_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor.get()).getNextStartedActivityForResult();
        // The add-medicine screen is started for a result. Its result intent is fed back to the
        // editor below under the same request intent.
        ActivityController<AddMedicineActivity> addMedicine = Robolectric.buildActivity(AddMedicineActivity.class, pick.intent).setup();
        ((EditText) addMedicine.get().findViewById(R.id.add_medicine_editText)).setText("Aspirin");
        addMedicine.get().findViewById(R.id.add_medicine_add_button).performClick();
        // Picking row 1 of the medicine list, the added "Aspirin", returns it as the result and
        // finishes the screen.
        row(addMedicine.get(), R.id.add_medicine_recyclerView, 1).performClick();
        assertTrue(addMedicine.get().isFinishing());
        shadowOf(editor.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(addMedicine.get()).getResultIntent());
        editor.pause().resume();

        View note = row(editor.get(), R.id.edit_note_recyclerView, 2);
        assertEquals("warm bath", text(editor.get(), R.id.edit_note_content_textview));
        assertEquals(drawable(editor.get(), "icnote_note_red"), icon(note, R.id.edit_note_content_icon));
        View medicine = row(editor.get(), R.id.edit_note_recyclerView, 5);
        assertEquals("Aspirin", text(editor.get(), R.id.edit_medicine_content_textview));
        assertEquals(R.drawable.ic_medicine_red, icon(medicine, R.id.edit_medicine_content_icon));
        // Once the reading has a note, the stored reading is flagged as having one.
        assertTrue(RealmDataStore.INSTANCE.getTemperatureDataById(reading.getId()).isHasNote());

        // back on the chart, the reading's marker opens the panel with both icons
        reader.pause().resume();
        // The reading now has notes, so tapping its marker opens the note panel on the chart
        // instead of starting the editor.
        tap(chart(reader.get()), "markerBounds");
        assertEquals(View.VISIBLE, reader.get().findViewById(R.id.edit_note_view).getVisibility());
        View first = row(reader.get(), R.id.note_recycle_view, 0);
        assertEquals(drawable(reader.get(), "icnote_note_red"), icon(first, R.id.note_icon));
        assertEquals(R.drawable.ic_medicine_red, icon(row(reader.get(), R.id.note_recycle_view, 1), R.id.note_icon));
        // Tapping the note's icon in the panel shows that note's text.
        first.findViewById(R.id.note_icon).performClick();
        assertEquals("warm bath", text(reader.get(), R.id.note_text_view));

        // The screens are destroyed in the reverse order they were opened.
        addMedicine.pause().stop().destroy();
        addNote.pause().stop().destroy();
        editor.pause().stop().destroy();
        reader.pause().stop().destroy();
    }

    @Test
    public void aMedicineIsFoundBySearchAndPicked() throws Exception {
        // The add-medicine screen is opened alone, with the date and login extras it reads taking
        // the place of the editor's request.
        Intent intent = new Intent().putExtra("INTENT_ADD_NOTE_DATE", TODAY.toDate()).putExtra("INTENT_USER_LOGIN_NAME_KEY", "anna");
        final ActivityController<AddMedicineActivity> addMedicine = Robolectric.buildActivity(AddMedicineActivity.class, intent).setup();
        // Two medicines are added so the search must filter; "Ibu" matches only the second.
        for (String name : new String[]{"Aspirin", "Ibuprofen"}) {
            ((EditText) addMedicine.get().findViewById(R.id.add_medicine_editText)).setText(name);
            addMedicine.get().findViewById(R.id.add_medicine_add_button).performClick();
        }
        ((SearchView) addMedicine.get().findViewById(R.id.add_medicine_searchView)).setQuery("Ibu", false);
        final ListView results = (ListView) addMedicine.get().findViewById(R.id.search_listview);
        // The search list is filled asynchronously, so the test waits until exactly one result is
        // left.
        Backends.waitFor(() -> results.getAdapter().getCount() == 1);
        // Clicking the single result sets the screen's result, with the name under
        // "INTENT_MEDICINE_NAME".
        results.performItemClick(null, 0, 0);
        assertEquals("Ibuprofen", shadowOf(addMedicine.get()).getResultIntent().getStringExtra("INTENT_MEDICINE_NAME"));
        addMedicine.pause().stop().destroy();
    }

    @Test
    public void aMedicineStartingWithASignIsListedUnderIt() {
        Intent intent = new Intent().putExtra("INTENT_ADD_NOTE_DATE", TODAY.toDate()).putExtra("INTENT_USER_LOGIN_NAME_KEY", "anna");
        ActivityController<AddMedicineActivity> addMedicine = Robolectric.buildActivity(AddMedicineActivity.class, intent).setup();
        ((EditText) addMedicine.get().findViewById(R.id.add_medicine_editText)).setText("(Night) syrup");
        addMedicine.get().findViewById(R.id.add_medicine_add_button).performClick();
        // A name starting with "(" still sits at row 1 and is returned unchanged, brackets
        // included.
        row(addMedicine.get(), R.id.add_medicine_recyclerView, 1).performClick();
        assertEquals("(Night) syrup", shadowOf(addMedicine.get()).getResultIntent().getStringExtra("INTENT_MEDICINE_NAME"));
        addMedicine.pause().stop().destroy();
    }
}
