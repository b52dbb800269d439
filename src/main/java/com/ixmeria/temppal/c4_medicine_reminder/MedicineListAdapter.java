/*
 * Adapts a list of medicine records to an AdapterView, showing each record's medicine name in a
 * padded text row. getView reuses a recycled row when one is given, and clearItems empties the
 * list handed to the constructor and tells the view to redraw.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;

import java.util.List;

public class MedicineListAdapter extends BaseAdapter {

    private List<RealmMedicineList> medicines;
    private Context context;

    /**
     * Keeps the caller's list itself, so clearItems also empties that same list for the caller.
     */
    public MedicineListAdapter(List<RealmMedicineList> medicines, Context context) {
        this.medicines = medicines;
        this.context = context;
    }

    @Override
    public int getCount() {
        return medicines.size();
    }

    @Override
    public Object getItem(int i) {
        return medicines.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids shift when earlier items are removed.
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        // A null view means nothing can be recycled, so a new row is inflated; otherwise the old
        // row is refilled.
        if(contentView == null)
            contentView = LayoutInflater.from(context).inflate(R.layout.item_add_medicine_list, viewGroup, false);

        TextView text = (TextView)(contentView.findViewById(R.id.add_medicine_list_textView));

        RealmMedicineList medicine = medicines.get(position);

        // Padding of 4 dp is converted to pixels for the screen density and applied on every call,
        // because recycled rows are refilled too.
        int pxValue = DisplayUtils.dpToPx(context, 4);
        text.setPadding(pxValue, pxValue, pxValue, pxValue);
        text.setText(medicine.getMedicineName());

        return contentView;
    }

    public void clearItems() {
        medicines.clear();
        notifyDataSetChanged();
    }
}
