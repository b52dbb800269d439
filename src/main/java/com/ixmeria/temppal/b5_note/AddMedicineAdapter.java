/*
 * Renders the mixed list built by AddMedicineActivity: String entries become header rows, and
 * every other entry is cast to RealmMedicineList and shown as a clickable name row. The adapter
 * itself is the click listener for all name rows. It reads the medicine name that binding stored
 * as the row's tag and passes it to the registered OnItemClickListener.
 */
package com.ixmeria.temppal.b5_note;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;

import java.util.ArrayList;

class AddMedicineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    /**
     * The same list instance that the activity refills.
     */
    private ArrayList<Object> items;
    private OnItemClickListener itemClickListener = null;
    private LayoutInflater inflater;
    private Context context;

    @Override
    public void onClick(View v){
        // Without a registered listener, a tap does nothing.
        if (itemClickListener != null){
            itemClickListener.onItemClick(v, (String) v.getTag());
        }
    }

    /**
     * View types are the enum ordinals: 0 for headers and 1 for medicine rows.
     */
    private enum ItemType {
        ITEM_TYPE_TITLE, ITEM_TYPE_NOTE;
    }

    AddMedicineAdapter(Context context, ArrayList<Object> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal()) {
            return new TitleViewHolder(inflater.inflate(R.layout.item_add_medicine_title,
                    parent, false));
        } else {
            View view = inflater.inflate(R.layout.item_add_medicine_list, parent, false);
            MedicineViewHolder medicineViewHolder = new MedicineViewHolder(view);
            // Only name rows get the click listener, so taps on headers are ignored.
            view.setOnClickListener(this);
            return medicineViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.titleText.setText((String) items.get(position));
        } else if (holder instanceof MedicineViewHolder) {
            MedicineViewHolder noteHolder = (MedicineViewHolder) holder;
            RealmMedicineList Medicine = (RealmMedicineList) items.get(position);
            noteHolder.medicineNameText.setText(Medicine.getMedicineName());
            // The tag carries the name to onClick, because one click listener serves every row.
            holder.itemView.setTag(Medicine.getMedicineName());
            // Picks the row background from what comes next: a following medicine row gives a
            // bottom separator, a following header gives plain white, and the very last item gets
            // the closing separator. In "A", Aspirin, Advil, "B", Bx, Aspirin gets the separator,
            // Advil gets white and Bx gets the last style.
            if (position != getItemCount()- 1){
                if (getItemViewType(position + 1) != ItemType.ITEM_TYPE_TITLE.ordinal()){
                    holder.itemView.setBackground(context.getResources()
                            .getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
                } else{
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            } else {
                holder.itemView.setBackground(context.getResources()
                        .getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a String is treated as a medicine row and cast in onBindViewHolder.
        if (items.get(position) instanceof String) {
            return ItemType.ITEM_TYPE_TITLE.ordinal();
        } else {
            return ItemType.ITEM_TYPE_NOTE.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public TitleViewHolder(View view){
            super(view);
            titleText = (TextView) view.findViewById(R.id.add_medicine_title_textView);
        }
    }

    private class MedicineViewHolder extends RecyclerView.ViewHolder {
        public MedicineViewHolder(View view){
            super(view);
            medicineNameText = (TextView) view.findViewById(R.id.add_medicine_list_textView);
        }
        TextView medicineNameText;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String data);
    }

}
