/*
 * Shows one day's mixed list for a user: section titles held as plain Strings, AddNoteItem rows
 * that open another screen, saved notes (RealmNoteData) and user medicines
 * (RealmUserMedicineList). getItemViewType maps each element's runtime class to an ItemType
 * ordinal, onCreateViewHolder inflates the layout for that ordinal, and onBindViewHolder casts the
 * element back and fills the matching holder. The inEditMode flag is switched by enterEditMode and
 * exitEditMode and read at bind time. It decides whether note and medicine rows show a remove
 * button or an info icon. One tap on remove deletes the row from the items list and from
 * RealmDataStore.
 */
package com.ixmeria.temppal.b5_note;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.d.InfoDialog;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;
import com.ixmeria.temppal.service.RealmDataStore;

import java.util.ArrayList;
import java.util.Date;

class EditNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the caller's own list object rather than a copy, so removals made here also change the
     * caller's list, and indexes into it are the adapter positions.
     */
    private ArrayList<Object> items;
    /**
     * The date and user name are only forwarded as intent extras when an add row is tapped;
     * userName is also passed when a medicine is deleted.
     */
    private Date date;
    private String userName;
    /**
     * Read only while binding, so a change shows once rows are rebound, which enterEditMode and
     * exitEditMode request for every position.
     */
    private Boolean inEditMode = false;

    EditNoteAdapter(Context context,
               ArrayList<Object> items,
               Date date,
               String userName) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.date = date;
        this.userName = userName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // The view type is an ItemType ordinal from getItemViewType; the final else takes
        // ITEM_TYPE_MEDICINE and any other value, matching the fallback there.
        if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal()) {
            return new TitleViewHolder(inflater.inflate(R.layout.item_edit_note_title, parent, false));
        } else if (viewType == ItemType.ITEM_TYPE_ADD_NOTE.ordinal()) {
            return new AddNoteViewHolder(inflater.inflate(R.layout.item_edit_note_add, parent, false));
        } else if (viewType == ItemType.ITEM_TYPE_NOTE.ordinal()) {
            return new NoteViewHolder(inflater.inflate(R.layout.item_edit_note_content, parent, false));
        } else {
            return new MedicineViewHolder(inflater.inflate(R.layout.item_edit_medicine_content, parent, false));
        }


    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Each branch casts items.get(position) to the class that getItemViewType matched for this
        // holder kind, so element and holder line up.
        if (holder instanceof TitleViewHolder) {

            ((TitleViewHolder) holder).titleTextView.setText((String) items.get(position));

        } else if (holder instanceof AddNoteViewHolder) {

            AddNoteViewHolder addNoteViewHolder = (AddNoteViewHolder) holder;

            final AddNoteItem item = (AddNoteItem) items.get(position);

            addNoteViewHolder.icon.setImageResource(item.getDrawableImageId());
            addNoteViewHolder.titleTextView.setText(item.getText());


            addNoteViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Edit mode is cleared before leaving, so rows bound later show their info
                    // icon instead of the remove button.
                    inEditMode = false;

                    // Both extras go to whichever activity the item names. Only
                    // AddMedicineActivity is started for a result, with request code 0, and that
                    // needs context to be an EditNoteActivity for the cast; every other target is
                    // started without expecting a result.
                    Intent i = new Intent(context, item.getTargetClass());
                    i.putExtra("INTENT_ADD_NOTE_DATE", date);
                    i.putExtra("INTENT_USER_LOGIN_NAME_KEY", userName);

                    //Jump to target activity
                    if (item.getTargetClass().equals(AddMedicineActivity.class)) {
                        ((EditNoteActivity) context).startActivityForResult(i, 0);
                    } else {
                        context.startActivity(i);
                    }
                }
            });

            // Both branches set a background because holders are recycled, so a holder that once
            // drew the last row would otherwise keep the end drawable at another position. With 6
            // items, only position 5 gets the end separator.
            if(position == getItemCount() - 1){
                addNoteViewHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_cell_column_with_bottom_seperator_end));
            }
            else {
                addNoteViewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }



        } else if (holder instanceof NoteViewHolder) {

            final NoteViewHolder noteHolder = (NoteViewHolder) holder;
            final RealmNoteData note = (RealmNoteData) items.get(position);


            // The drawable name comes from the stored icon key: "medicine" maps to
            // ic_medicine_red, and any other key k becomes icnote_k_red. getIdentifier returns 0
            // when no drawable has that name, which leaves the image empty.
            String imageResName = note.getNoteIcon().equals("medicine") ? "ic_medicine_red" : "icnote_" + note.getNoteIcon() + "_red";
            noteHolder.icon.setImageResource(context.getResources().getIdentifier(imageResName, "drawable", context.getPackageName()));
            noteHolder.contentTextView.setText(note.getNoteContent());

            // Set on every bind in both modes; it rebuilds the same icon id so the dialog shows
            // the full note text next to its icon.
            noteHolder.infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String imageResName = note.getNoteIcon().equals("medicine") ? "ic_medicine_red" : "icnote_" + note.getNoteIcon() + "_red";

                    InfoDialog dialog = new InfoDialog(context, note.getNoteContent(), context.getResources().getIdentifier(imageResName, "drawable", context.getPackageName()));
                    dialog.show();
                }
            });

            // In edit mode the remove button takes the info icon's place, and GONE frees the
            // icon's space instead of only hiding it.
            if(inEditMode){

                noteHolder.removeButton.setVisibility(View.VISIBLE);
                noteHolder.infoImage.setVisibility(View.GONE);

                noteHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read at tap time, not taken from the bind argument,
                        // because earlier removals shift later rows without rebinding them.
                        // NO_POSITION means the holder is no longer tied to a row, so nothing is
                        // removed.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The list removal and notifyItemRemoved run before the store delete, so
                        // the row animates out at once; note is the object captured when this row
                        // was bound.
                        items.remove(position);
                        notifyItemRemoved(position);
                        RealmDataStore.INSTANCE.deleteNote(note.getId());

                    }
                });
            }
            else{

                noteHolder.removeButton.setVisibility(View.GONE);

                // Posted so it runs after layout, when getWidth returns the laid-out width instead
                // of 0. measure(0, 0) uses UNSPECIFIED specs and gives the width the text wants.
                // If that is smaller than the real width, the text fits and the icon becomes
                // INVISIBLE while keeping its space; otherwise it is shown so the full text can be
                // opened.
                noteHolder.contentTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        noteHolder.contentTextView.measure(0, 0);
                        noteHolder.infoImage.setVisibility(noteHolder.contentTextView.getMeasuredWidth() < noteHolder.contentTextView.getWidth() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }

        } else  {

            final MedicineViewHolder medicineViewHolder = (MedicineViewHolder) holder;
            final RealmUserMedicineList userMedicine = (RealmUserMedicineList) items.get(position);

            // Medicine rows always use the fixed medicine icon and show the medicine id as text;
            // the remove and info handling below follows the note branch.
            medicineViewHolder.icon.setImageResource(R.drawable.ic_medicine_red);
            medicineViewHolder.contentTextView.setText(userMedicine.getMedicineId());

            if(inEditMode){

                medicineViewHolder.removeButton.setVisibility(View.VISIBLE);
                medicineViewHolder.infoImage.setVisibility(View.GONE);

                medicineViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        items.remove(position);
                        notifyItemRemoved(position);
                        // Unlike a note, a medicine delete passes the user name along with the
                        // record id.
                        RealmDataStore.INSTANCE.deleteUserMedicine(userMedicine.getId(), userName);
                    }
                });
            }
            else{

                medicineViewHolder.removeButton.setVisibility(View.GONE);

                medicineViewHolder.contentTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        medicineViewHolder.contentTextView.measure(0, 0);
                        medicineViewHolder.infoImage.setVisibility(medicineViewHolder.contentTextView.getMeasuredWidth() < medicineViewHolder.contentTextView.getWidth() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }

            //The last element of the list gets the end separator
            if(position != getItemCount() - 1){
                // Each non-final medicine row resets to the top-separator drawable, so a recycled
                // holder drops any end separator it drew before.
                medicineViewHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_cell_column_with_top_seperator));
            }
            else{
                medicineViewHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_cell_column_with_seperator_end));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The checks run in this order, and anything that is not a String, AddNoteItem or
        // RealmNoteData is reported as a medicine, which onBindViewHolder then casts to
        // RealmUserMedicineList.
        if(items.get(position) instanceof String){
            return EditNoteAdapter.ItemType.ITEM_TYPE_TITLE.ordinal();
        }
        else if(items.get(position) instanceof EditNoteAdapter.AddNoteItem){
            return EditNoteAdapter.ItemType.ITEM_TYPE_ADD_NOTE.ordinal();
        }
        else if (items.get(position) instanceof RealmNoteData) {
            return EditNoteAdapter.ItemType.ITEM_TYPE_NOTE.ordinal();
        } else {
            return EditNoteAdapter.ItemType.ITEM_TYPE_MEDICINE.ordinal();
        }
    }

    //View Holder
    private class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;

        TitleViewHolder(View itemView) {
            super(itemView);
            this.titleTextView = (TextView) itemView.findViewById(R.id.edit_note_title_textview);
        }
    }

    private class AddNoteViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        ImageView icon;
        TextView titleTextView;

        AddNoteViewHolder(View itemView) {
            super(itemView);
            this.layout = (LinearLayout) itemView.findViewById(R.id.add_note_layout);
            this.icon = (ImageView) itemView.findViewById(R.id.edit_note_add_image);
            this.titleTextView = (TextView) itemView.findViewById(R.id.edit_note_add_title);
        }
    }

    /**
     * Looks the row's views up once per holder. removeButton and infoImage share the trailing
     * slot, and after binding at most one of them is visible.
     */
    private class NoteViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        ImageButton removeButton;
        TextView contentTextView;
        ImageView infoImage;

        NoteViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.edit_note_content_icon);
            this.removeButton = (ImageButton) itemView.findViewById(R.id.edit_note_content_remove_imageButton);
            this.contentTextView = (TextView) itemView.findViewById(R.id.edit_note_content_textview);
            this.infoImage = (ImageView) itemView.findViewById(R.id.edit_note_content_info_image);
        }
    }

    /**
     * Holds the same four views as NoteViewHolder, found through the medicine row layout's ids.
     */
    private class MedicineViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        ImageButton removeButton;
        TextView contentTextView;
        ImageView infoImage;

        MedicineViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.edit_medicine_content_icon);
            this.removeButton = (ImageButton) itemView.findViewById(R.id.edit_medicine_content_remove_imageButton);
            this.contentTextView = (TextView) itemView.findViewById(R.id.edit_medicine_content_textview);
            this.infoImage = (ImageView) itemView.findViewById(R.id.edit_medicine_content_info_image);
        }
    }

    //Helper class, it holds the data to display in an add-note item
    //which opens the target screen if user taps it
    static class AddNoteItem{

        private String text;
        private int drawableImageId;
        /**
         * The activity class started when the row is tapped; comparing it with AddMedicineActivity
         * selects the launch that returns a result.
         */
        private Class targetClass;

        AddNoteItem(int drawableImageId, String text, Class targetClass) {
            this.drawableImageId = drawableImageId;
            this.text = text;
            this.targetClass = targetClass;
        }

        int getDrawableImageId() {
            return drawableImageId;
        }

        String getText() {
            return text;
        }

        Class getTargetClass() {
            return targetClass;
        }
    }

    /**
     * The ordinals serve as RecyclerView view type ints, so getItemViewType and onCreateViewHolder
     * agree as long as both compare ordinals of this enum.
     */
    enum ItemType {
        ITEM_TYPE_TITLE,
        ITEM_TYPE_ADD_NOTE,
        ITEM_TYPE_NOTE,
        ITEM_TYPE_MEDICINE
    }

    void enterEditMode(){

        inEditMode = true;

        // Rebinds every position so each note and medicine row picks up the new flag; with 5 items
        // the range covers positions 0 to 4.
        notifyItemRangeChanged(0, getItemCount());
    }

    void exitEditMode(){

        inEditMode = false;

        // The same full rebind, which hides the remove buttons and schedules the info icon width
        // checks again.
        notifyItemRangeChanged(0, getItemCount());
    }

}
