/*
 * Shows one image button per name in the note_icon_name_value array, each using the gray drawable
 * icnote_<name>_gray, and reports a tapped name to the registered OnIconSelectedListener.
 */
package com.ixmeria.temppal.b5_note;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixmeria.temppal.R;

class NoteIconAdapter extends RecyclerView.Adapter{

    /**
     * Loaded once in the constructor; its length is the item count and its order is the grid
     * order.
     */
    private String[] iconNames;
    private OnIconSelectedListener iconSelectedListener;
    private final Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindIcon((IconViewHolder)holder, position);
    }

    interface OnIconSelectedListener {
        void onIconSelected(String iconName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconHolder(parent, viewType);
    }
    class IconViewHolder extends RecyclerView.ViewHolder {

        ImageButton iconButton;

        IconViewHolder(View view){
            super(view);
            iconButton = (ImageButton) view.findViewById(R.id.add_note_icon);
        }
    }

    NoteIconAdapter(Context context) {
        this.context = context;
        iconNames = context.getResources().getStringArray(R.array.note_icon_name_value);
    }

    public IconViewHolder createIconHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_add_note_icon, parent, false);
        return new IconViewHolder(view);
    }

    public void bindIcon(final IconViewHolder holder, int position){
        int resID = context.getResources()
                .getIdentifier("icnote_" + iconNames[position] + "_gray", "drawable", context.getPackageName());
        holder.iconButton.setImageResource(resID);
        holder.iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconSelectedListener != null){
                    // getAdapterPosition reads the holder's position at the moment of the tap, not
                    // the position captured when it was bound.
                    iconSelectedListener.onIconSelected(iconNames[holder.getAdapterPosition()]);
                } else {
                    // Without a listener, a toast is shown and no icon is selected.
                    Toast.makeText(context, "need to set Click Listener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemCount(){
        return iconNames.length;
    }

    void setIconSelectedListener(OnIconSelectedListener listener){
        this.iconSelectedListener = listener;
    }

}
