/*
 * Shows a list of notes as a row of icons in a RecyclerView and remembers one selected row by its
 * position. Each bind builds a drawable name from the note's icon key, then paints the row's
 * background either as selected or white. A tap on an icon first hands that note to the registered
 * listener, then rebinds the old and the new selected rows so that only the new one stays
 * highlighted.
 */
package com.ixmeria.temppal.b1_reader_account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;

import java.util.List;

public class NoteIconAdapter extends RecyclerView.Adapter {

    public interface OnNoteIconClickListener {
        void onNoteIconClick(RealmNoteData noteData);
    }

    private Context context;
    private List<RealmNoteData> notes;
    /**
     * -1 means no selection; no adapter position equals it, so every row binds white.
     */
    private int selectedPosition = -1;
    private OnNoteIconClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIconViewHolder((IconViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }

    /**
     * Keeps the given list itself; getItemCount and binding read it on each call.
     */
    public NoteIconAdapter(Context context, List<RealmNoteData> notes) {
        this.context = context;
        this.notes = notes;
    }

    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_edit_note_icon, parent, false);
        IconViewHolder viewHolder = new IconViewHolder(view);
        return viewHolder;
    }

    public void bindIconViewHolder(IconViewHolder holder, int position) {
        RealmNoteData note = notes.get(position);

        // Example: icon key fever gives icnote_fever_red, while the key medicine alone maps to
        // ic_medicine_red. getIdentifier returns 0 when no drawable has that name.
        String resId = "icnote_" + note.getNoteIcon() + "_red";
        if (note.getNoteIcon().equals("medicine")) resId = "ic_medicine_red";
        holder.iconView.setImageResource(context.getResources().getIdentifier(
                resId, "drawable", context.getPackageName()));

        // Both branches set the color because recycled item views keep whatever background they
        // last had.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.viewHolder_selectedNote));
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public void setNoteIconListener(OnNoteIconClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only resets the index; rows keep their current background until they are next bound.
     */
    public void clearSelection() {
        selectedPosition = -1;
    }

    class IconViewHolder extends RecyclerView.ViewHolder{
        ImageView iconView;

        IconViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.note_icon);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNoteIconClick(notes.get(getAdapterPosition()));
                    // Rebind the previous and the new selection
                    notifyItemChanged(selectedPosition);
                    // The old index is notified before it is overwritten, so that row rebinds
                    // white; the new index then rebinds highlighted.
                    selectedPosition = getLayoutPosition();
                    notifyItemChanged(selectedPosition);
                }
            });
        }
    }

}
